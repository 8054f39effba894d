/*
 * Holds a named food promotion and its discount, serializable with kotlinx.serialization.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
data class FoodPromotionDto(
    val id: Int,
    val name: String,
    val discountType: String,
    val discountValue: Double
)
