/*
 * Ride summary whose departAt is a String; the driver id, name and phone may all be null.
 */
package com.selnenix.vl.carpool

data class CarpoolResponseRideDto(
    val id: Long,
    val fromCity: String,
    val toCity: String,
    val departAt: String,
    val status: String,
    val driverId: Long?,
    val driverName: String?,
    val driverPhone: String?
)
