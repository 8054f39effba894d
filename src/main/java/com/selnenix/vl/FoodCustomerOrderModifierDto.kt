/*
 * Holds one option name with its integer price delta; order items list these.
 */
package com.selnenix.vl

data class FoodCustomerOrderModifierDto(
    val optionName: String,
    val priceDelta: Int
)
