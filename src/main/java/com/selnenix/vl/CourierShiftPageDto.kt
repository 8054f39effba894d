/*
 * Immutable page of shift items carrying total, limit, offset and a summary.
 */
package com.selnenix.vl

data class CourierShiftPageDto(
    val items: List<CourierShiftDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val summary: CourierShiftSummaryDto,
)
