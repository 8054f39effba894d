package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Central color source for the orders feature. Composables here read colors through these
 * helpers, so switching the app theme recolors the whole feature in one place. Theme roles
 * come from `MaterialTheme.colorScheme`.
 */
object OrdersColors {
    // Gradient card colors; fixed, not theme-dependent.
    val gradientStart = Color(0xFF3B82F6)
    /**
     * These three stops and the white onGradient text stay the same in dark theme; only the
     * getters below follow the theme.
     */
    val gradientMid = Color(0xFF1D4ED8)
    val gradientEnd = Color(0xFF1E3A8A)
    val onGradient = Color.White

    /**
     * These getters read the colour scheme on each access, so they only work during composition
     * and follow whichever theme encloses the caller.
     */
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary
    val error: Color @Composable get() = MaterialTheme.colorScheme.error

    // Theme roles.
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background
    val cardBackground: Color @Composable get() = MaterialTheme.colorScheme.surface
    val cardBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    /**
     * Shares surfaceVariant with innerSurface, so placeholders and nested surfaces always get the
     * same colour.
     */
    val imagePlaceholder: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

    // `isSystemInDarkTheme` must be read inside a composable context, so this cannot be a
    // plain property.
    val success @Composable get() = if (isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF15803D)

    // Inner (nested) surface.
    val innerSurface: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

    // Active-tab pill.
    val tabActiveBg: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
    /**
     * Same role as info, so changing primary recolours both the active tab text and info.
     */
    val tabActiveText: Color @Composable get() = MaterialTheme.colorScheme.primary
    val tabIdleText: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
