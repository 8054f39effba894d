/*
 * Passenger details for a response; every field except ratingCount is nullable.
 */
package com.selnenix.vl.carpool

data class CarpoolResponsePassengerDto(
    val id: Long?,
    val name: String?,
    val phone: String?,
    val avatarUrl: String?,
    val verified: Boolean?,
    val ratingAvg: Double?,
    val ratingCount: Int
)
