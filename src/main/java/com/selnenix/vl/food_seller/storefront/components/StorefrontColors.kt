/*
 * Central palette for storefront screens. Most entries are composable getters that read
 * MaterialTheme.colorScheme at call time, so they must be read inside composition and change when
 * the theme changes. The plain vals are fixed ARGB constants that look the same in light and dark.
 * The stat tiles use their own light/dark pairs.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared storefront colors. Surface/text colors resolve from the current [MaterialTheme] so they are
 * legible in both light and dark; accents whose meaning must stay constant (status) are theme-independent.
 */
object StorefrontColors {
    // Surface and text colors follow the active theme.
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background
    val cardBackground: Color @Composable get() = MaterialTheme.colorScheme.surface
    val cardBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    val imagePlaceholder: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

    // Theme accents (should shift with light/dark).
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
    /** Negative-money text color. */
    val amountNegative: Color @Composable get() = MaterialTheme.colorScheme.error

    // Theme-independent (status meaning + design-system accents stay constant across themes).
    val onGradient = Color.White
    val scrim = Color(0xCC101828)
    val gradientStart = Color(0xFF3B82F6)
    val gradientMid = Color(0xFF1D4ED8)
    val gradientEnd = Color(0xFF1E3A8A)

    val statusOpen = Color(0xFF16A34A)
    val statusClosed = Color(0xFFF59E0B)
    val statusInactive = Color(0xFF94A3B8)

    val crystalPurple = Color(0xFF7C3AED)

    // Stat-tile colors: light/dark pairs chosen by the system theme.
    val tileCourier: Color
        /**
         * Chooses by isSystemInDarkTheme rather than by the MaterialTheme scheme, so it follows
         * the device setting even if the app forces a theme.
         */
        @Composable get() = pick(isSystemInDarkTheme(), Color(0xFFE8F1FE), Color(0xFF16263B))
    val tileDeliveries: Color
        @Composable get() = pick(isSystemInDarkTheme(), Color(0xFFE6F4FB), Color(0xFF15293A))
    /**
     * Resolves to the same outlineVariant as cardBorder.
     */
    val tileBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
}
