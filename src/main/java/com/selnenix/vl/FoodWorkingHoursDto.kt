/*
 * Holds one weekday's hours, with opening and closing times as text.
 */
package com.selnenix.vl

data class FoodWorkingHoursDto(
    val dayOfWeek: Int,
    val isClosed: Boolean,
    val openTime: String?,
    val closeTime: String?
)
