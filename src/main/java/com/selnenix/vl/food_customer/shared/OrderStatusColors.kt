/*
 * Pairs a background Color with a text Color as one value.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.ui.graphics.Color

data class OrderStatusColors(val background: Color, val text: Color)
