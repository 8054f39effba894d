/*
 * Holds one weekday's courier hours, with open and close times as nullable strings.
 */
package com.selnenix.vl

data class CourierWorkingHoursDto(
    val dayOfWeek: Int,
    val isClosed: Boolean,
    val openTime: String?,
    val closeTime: String?,
)
