/*
 * Holds the background and foreground color pair returned by the chip color functions.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.ui.graphics.Color

data class StatusChipColors(
    val background: Color,
    val foreground: Color,
)
