/*
 * Models one cart line with ids, display names, unit price and quantity.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input.
 */
@Serializable
data class FoodCartLine(
    val identity: String,
    val productId: Int,
    val variantId: Int? = null,
    val modifierOptionIds: List<Int> = emptyList(),
    val productName: String = "",
    val variantName: String? = null,
    val modifierNames: List<String> = emptyList(),
    val unitPrice: Int = 0,
    val quantity: Int = 1,
)
