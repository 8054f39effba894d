/*
 * Holds one page of carpool requests, plus the total count, limit and offset.
 */
package com.selnenix.vl.carpool

data class CarpoolRequestPageDto(
    val items: List<CarpoolRequestDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
