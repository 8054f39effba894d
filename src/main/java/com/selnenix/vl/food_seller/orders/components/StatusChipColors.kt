/*
 * Holds the background and text color pair for one status chip.
 */
package com.selnenix.vl.food_seller.orders.components

import androidx.compose.ui.graphics.Color

data class StatusChipColors(
    val background: Color,
    val foreground: Color,
)
