/*
 * Holds one courier delivery request's tracking snapshot: status flags, optional timestamps kept
 * as text, start and finish markers, the latest position and a list of points.
 */
package com.selnenix.vl

/**
 * Data class equality compares every field, the whole points list included, and nullable fields
 * may be null.
 */
data class FoodSellerCourierDeliveryTrackDto(
    val requestId: Int,
    val status: String,
    val isActive: Boolean,
    val trackingStarted: Boolean,
    val deliveryStartAt: String?,
    val deliveredAt: String?,
    val serviceCityTimezone: String?,
    val pickupPointTitle: String?,
    val deliveryAddress: String?,
    val startMarker: FoodSellerCourierDeliveryTrackMarkerDto?,
    val finishMarker: FoodSellerCourierDeliveryTrackMarkerDto?,
    val latestPoint: FoodSellerCourierDeliveryTrackPointDto?,
    val points: List<FoodSellerCourierDeliveryTrackPointDto>,
    val pointsTotal: Int,
    val displayPointsTotal: Int,
    val updatedAt: String?,
)
