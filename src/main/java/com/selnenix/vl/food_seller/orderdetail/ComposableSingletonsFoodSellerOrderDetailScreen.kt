/*
 * Holds a shared row-scoped composable that draws the retry label in the theme's onPrimary color.
 */
package com.selnenix.vl.food_seller.orderdetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Повторить", color = MaterialTheme.colorScheme.onPrimary) }
