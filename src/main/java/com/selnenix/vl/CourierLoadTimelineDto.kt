/*
 * Plain data holder for a courier load timeline summary and its items, with no behaviour.
 */
package com.selnenix.vl

data class CourierLoadTimelineDto(
    val days: Int,
    val dateFrom: String?,
    val dateTo: String?,
    val timezone: String?,
    val serviceCityId: Int?,
    val serviceCityName: String?,
    val maxAverage: Double,
    val items: List<CourierLoadTimelineItemDto>,
)
