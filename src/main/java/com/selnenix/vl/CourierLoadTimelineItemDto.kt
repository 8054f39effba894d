/*
 * Carries one courier load timeline entry: hour bounds, a count and averages.
 */
package com.selnenix.vl

data class CourierLoadTimelineItemDto(
    val hourEnd: Int,
    val intervalStartHour: Int,
    val intervalEndHour: Int,
    val count: Int,
    val average: Double,
    val roundedAverage: Int,
)
