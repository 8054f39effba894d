/*
 * Describes one weekday's pickup hours; the open and close times may be null.
 */
package com.selnenix.vl

data class FoodSellerPickupWorkingHoursDto(
    val dayOfWeek: Int,
    val isClosed: Boolean,
    val openTime: String?,
    val closeTime: String?
)
