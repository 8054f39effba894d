/*
 * Pairs a request summary with how many volunteers it has.
 */
package com.selnenix.vl

data class CourierDispatchRequestItemDto(
    val request: CourierRequestSummaryDto,
    val volunteersCount: Int
)
