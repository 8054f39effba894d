/*
 * Holds one page of dispatch request items plus the overall total count.
 */
package com.selnenix.vl

data class CourierDispatchRequestsPageDto(
    val items: List<CourierDispatchRequestItemDto>,
    val total: Int
)
