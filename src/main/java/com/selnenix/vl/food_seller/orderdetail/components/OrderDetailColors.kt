/*
 * Supplies the order-detail screen's colors: most are read from the current MaterialTheme color
 * scheme on each access, so they follow theme changes, while onGradient and the three gradient
 * colors are fixed constants.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object OrderDetailColors {
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background
    val cardBackground: Color @Composable get() = MaterialTheme.colorScheme.surface
    val cardBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    /**
     * Fixed like the gradient colors, so it stays the same whatever theme is active.
     */
    val onGradient: Color = Color.White
    val imagePlaceholder: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
    val gradientStart: Color = Color(0xFF3B82F6)
    val gradientMid: Color = Color(0xFF1D4ED8)
    val gradientEnd: Color = Color(0xFF1E3A8A)
    val innerSurface: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
}
