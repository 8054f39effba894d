/*
 * Immutable value holder pairing an integer segment count with a level string.
 */
package com.selnenix.vl

data class FoodSellerCourierLoadItemDto(
    val segments: Int,
    val level: String
)
