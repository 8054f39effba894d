/*
 * Carries a bundle quote's final, regular and modifier amounts along with its selections.
 */
package com.selnenix.vl

data class FoodBundleQuoteDto(val finalAmount: Int, val regularAmount: Int, val modifierAmount: Int, val selections: List<FoodBundleSelectionDto>)
