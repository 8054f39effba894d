/*
 * Carries one page of rides together with the total, limit and offset values.
 */
package com.selnenix.vl.carpool

data class CarpoolRidePageDto(
    val items: List<CarpoolRideDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
