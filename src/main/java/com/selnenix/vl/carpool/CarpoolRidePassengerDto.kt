/*
 * Apart from responseId, status and ratingCount, every field here may be null.
 */
package com.selnenix.vl.carpool

data class CarpoolRidePassengerDto(
    val responseId: Long,
    val status: String,
    val id: Long?,
    val name: String?,
    val avatarUrl: String?,
    val verified: Boolean?,
    val ratingAvg: Double?,
    val ratingCount: Int,
)
