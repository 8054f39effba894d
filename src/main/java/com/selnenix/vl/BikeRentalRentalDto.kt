/*
 * Immutable data holder for one rental: bike, status, token amounts, nullable string timestamps,
 * notes, photos and category.
 */
package com.selnenix.vl

/**
 * Every timestamp is kept as a nullable String, not a parsed date type.
 */
data class BikeRentalRentalDto(
    val id: Int,
    val bikeId: Int,
    val bikeName: String?,
    val status: String,
    val priceTokens: Int,
    val depositTokens: Int,
    val depositStatus: String,
    val plannedStartAt: String?,
    val startedAt: String?,
    val plannedEndAt: String?,
    val returnedAt: String?,
    val canceledAt: String?,
    val cancelPenaltyTokens: Int?,
    val startNote: String?,
    val returnNote: String?,
    val photos: List<BikeRentalRentalPhotoDto>,
    val categoryName: String?,
    val categoryIcon: String?,
)
