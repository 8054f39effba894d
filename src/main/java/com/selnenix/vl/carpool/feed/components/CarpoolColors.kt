/*
 * Supplies the carpool feed's colors: a Material 3 light scheme and dark scheme, a theme wrapper
 * that picks one from the system dark-mode setting, and a CarpoolColors object of fixed brand,
 * accent and status colors. The object's composable properties read MaterialTheme.colorScheme, so
 * they follow whichever MaterialTheme encloses the caller, normally CarpoolTheme. The two status
 * helpers turn a free-text status into a text color and a background color.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are overridden. Every other Material 3 role keeps the default value from
 * lightColorScheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF0A2540),
    secondary = Color(0xFF6B7280),
    onSecondary = Color.White,
    background = Color(0xFFF5F6F8),
    onBackground = Color(0xFF1F2937),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFFF3F4F6),
    onSurfaceVariant = Color(0xFF6B7280),
    error = Color(0xFFB42318),
    onError = Color.White,
    outline = Color(0xFF9CA3AF),
    outlineVariant = Color(0xFFE2E8F0),
)

/**
 * This is the dark counterpart of the light scheme, with the same set of roles overridden and the
 * rest left at darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),
    secondary = Color(0xFFB7BFCB),
    onSecondary = Color(0xFF1F2937),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3F454D),
    onSurfaceVariant = Color(0xFFBFC6D0),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
)

@Composable
fun CarpoolTheme(
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is read during composition, so a change to the system theme swaps the
    // scheme when the tree recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        content = content,
    )
}

object CarpoolColors {
    // Brand gradient (blue)
    val primaryDark: Color = Color(0xFF1E3A8A)
    /**
     * These three colors are gradient stops in start, middle and end order. gradientEnd has the
     * same value as primaryDark.
     */
    val gradientStart: Color = Color(0xFF3B82F6)
    val gradientMid: Color = Color(0xFF1D4ED8)
    val gradientEnd: Color = Color(0xFF1E3A8A)

    // Ride accent (blue)
    val rideAccent: Color = Color(0xFF60A5FA)
    val rideAccentEnd: Color = Color(0xFF1D4ED8)

    // Request accent (amber/orange)
    val requestAccent: Color = Color(0xFFF59E0B)
    val requestAccentEnd: Color = Color(0xFFFB923C)

    // Semantic colors
    val verified: Color = Color(0xFF16A34A)
    val unverified: Color = Color(0xFFD92D20)
    val star: Color = Color(0xFFF59E0B)

    // Status colors
    val statusPending: Color = Color(0xFFB54708)
    val statusPendingBg: Color = Color(0xFFFEF3C7)
    val statusAccepted: Color = Color(0xFF067647)
    val statusAcceptedBg: Color = Color(0xFFDCFCE7)
    val statusCompleted: Color = Color(0xFF175CD3)
    val statusCompletedBg: Color = Color(0xFFDBEAFE)
    val statusRejected: Color = Color(0xFFB42318)
    val statusRejectedBg: Color = Color(0xFFFEE2E2)
    val statusActive: Color = Color(0xFF166534)
    val statusActiveBg: Color = Color(0xFFDCFCE7)
    val statusClosed: Color = Color(0xFFB91C1C)
    val statusClosedBg: Color = Color(0xFFFEE2E2)

    val screenBackground: Color
        @Composable get() = MaterialTheme.colorScheme.background

    val cardBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val cardBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val textPrimary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val textSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val textHint: Color
        @Composable get() = MaterialTheme.colorScheme.outline

    /**
     * textLabel and textSecondary both resolve to onSurfaceVariant, so they always match.
     */
    val textLabel: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val primary: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    /**
     * The status is trimmed and lowercased first, so " Pending " matches "pending". "cancelled"
     * shares the rejected color, and an unknown or empty status falls back to a neutral gray.
     */
    fun statusColor(status: String): Color {
        return when (status.trim().lowercase()) {
            "pending" -> statusPending
            "accepted" -> statusAccepted
            "completed" -> statusCompleted
            "rejected", "cancelled" -> statusRejected
            "active" -> statusActive
            "closed" -> statusClosed
            else -> Color(0xFF6B7280)
        }
    }

    /**
     * This uses the same normalization as statusColor. "closed" maps to statusRejectedBg, which
     * has the same value as statusClosedBg. An unmatched status gets a light gray background.
     */
    fun statusBgColor(status: String): Color {
        return when (status.trim().lowercase()) {
            "pending" -> statusPendingBg
            "accepted" -> statusAcceptedBg
            "completed" -> statusCompletedBg
            "rejected", "cancelled" -> statusRejectedBg
            "active" -> statusActiveBg
            "closed" -> statusRejectedBg
            else -> Color(0xFFF1F5F9)
        }
    }
}
