/*
 * Holds one page of carpool responses plus total, limit, offset and counters.
 */
package com.selnenix.vl.carpool

data class CarpoolResponsePageDto(
    val items: List<CarpoolResponseDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val counters: CarpoolResponseCountersDto
)
