/*
 * Holds one carpool ride as an immutable value: route, departure time, status, seat counts,
 * optional compensation, and driver and car details, most of them nullable.
 */
package com.selnenix.vl.carpool

/**
 * Only the last four properties have defaults (false, an empty list, null, null), so a caller may
 * leave them out when building a ride.
 */
data class CarpoolRideDto(
    val id: Long,
    val fromCity: String,
    val toCity: String,
    val departAt: String,
    val status: String,
    val seatsFree: Int,
    val seatsTotal: Int,
    val comment: String?,
    val compensationType: String?,
    val compensationAmount: Int?,
    val isHighlighted: Boolean,
    val driverId: Long?,
    val driverName: String?,
    val driverPhone: String?,
    val driverVerified: Boolean?,
    val driverAvatarUrl: String?,
    val driverRatingAvg: Double?,
    val driverRatingCount: Int,
    val carBrand: String?,
    val carModel: String?,
    val carPlate: String?,
    val isRestricted: Boolean = false,
    val passengers: List<CarpoolRidePassengerDto> = emptyList(),
    val myResponse: CarpoolRideMyResponseDto? = null,
    val ownerAnalytics: CarpoolRideOwnerAnalyticsDto? = null
)
