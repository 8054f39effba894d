/*
 * Holds the display data for one order status: title, subtitle, an optional progress step, an icon
 * and chip styling.
 */
package com.selnenix.vl.food_customer.order_detail.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.selnenix.vl.food_customer.shared.FoodStatusTone

/**
 * By default a status is neither an error nor complete, and shows an accent chip labelled "В
 * работе".
 */
internal data class ClientStatusUi(
    val title: String,
    val subtitle: String,
    val progressIndex: Int?,
    val icon: ImageVector,
    val isError: Boolean = false,
    val isComplete: Boolean = false,
    val chipLabel: String = "В работе",
    val chipTone: FoodStatusTone = FoodStatusTone.Accent,
)
