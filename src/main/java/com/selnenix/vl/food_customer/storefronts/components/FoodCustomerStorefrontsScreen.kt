package com.selnenix.vl.food_customer.storefronts.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The RowScope receiver means this only fits a Row-shaped slot, such as a button's content.
 */
private val myOrdersLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Мои заказы",
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}
