/*
 * Holds the state of one response, used as CarpoolRideDto.myResponse, with nullable later
 * timestamps.
 */
package com.selnenix.vl.carpool

data class CarpoolRideMyResponseDto(
    val id: Long,
    val status: String,
    val createdAt: String,
    val decidedAt: String?,
    val cancelledAt: String?,
    val completedAt: String?
)
