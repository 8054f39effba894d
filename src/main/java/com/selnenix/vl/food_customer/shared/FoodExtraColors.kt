/*
 * Holds one Color per food-specific role: open and closed store status, sale and old-price marks,
 * savings highlights and the four nutrition values.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.ui.graphics.Color

data class FoodExtraColors(
    val statusOpen: Color,
    val statusOpenBg: Color,
    val statusOpenText: Color,
    val statusClosed: Color,
    val statusClosedBg: Color,
    val sale: Color,
    val onSale: Color,
    val oldPrice: Color,
    val savingsBg: Color,
    val savingsText: Color,
    val nutritionProteins: Color,
    val nutritionFats: Color,
    val nutritionCarbs: Color,
    val nutritionCalories: Color,
)
