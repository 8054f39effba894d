package com.selnenix.vl.profile.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color registry for the Profile screen.
 *
 * Most values reference the design-system color scheme via
 * MaterialTheme.colorScheme; the header gradient is fixed, and the status and
 * amount accents pick a fixed color depending on whether the system is in dark mode.
 */
object ProfileColors {

    // Header gradient

    /** Gradient start (#3B82F6) */
    val gradientStart = Color(0xFF3B82F6)
    /** Gradient mid (#1D4ED8) */
    val gradientMid = Color(0xFF1D4ED8)
    /** Gradient end (#1E3A8A) */
    val gradientEnd = Color(0xFF1E3A8A)

    // Semantic roles

    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    /**
     * Each getter reads MaterialTheme at call time, so it follows the enclosing theme and can only
     * be read inside a composable.
     */
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
    val cardBackground: Color @Composable get() = MaterialTheme.colorScheme.surface

    // Additional semantic accents

    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background

    /** Positive accent, lighter in dark mode. */
    val success: Color @Composable
    get() {
        // Both accents follow the system dark-mode setting, not the current MaterialTheme scheme,
        // so a theme forced light or dark does not switch them.
        return if (isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF15803D)
    }

    /** Warning accent, lighter in dark mode. */
    val warning: Color @Composable
    get() {
        return if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFF92400E)
    }

    /**
     * Amount colors differ slightly in shade from success and error, so changing one pair does not
     * change the other.
     */
    val amountPositive: Color @Composable
    get() = if (isSystemInDarkTheme()) Color(0xFF6FD99F) else Color(0xFF16A34A)

    val amountNegative: Color @Composable
    get() = if (isSystemInDarkTheme()) Color(0xFFFF8A82) else Color(0xFFDC2626)

    /**
     * Same scheme role as textSecondary, so neutral amounts match secondary text.
     */
    val amountNeutral: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    // Small accents

    val divider: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val chipBlueBg: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
    val chipBlueText: Color @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer
    val errorContainer: Color @Composable get() = MaterialTheme.colorScheme.errorContainer
}
