/*
 * Sets up the orders UI look: two Material 3 color schemes, a theme wrapper that picks one from
 * the system dark-mode setting, and a mapping from order status keys to chip colors. The chip
 * colors are fixed literals that ignore the active scheme, though some match light-scheme values,
 * so editing the light palette does not change the chips.
 */
package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Slots not named here keep the lightColorScheme defaults; primary, primaryContainer and error use
 * the same hex values as the status chip colors below.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F0FF),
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
    outline = Color(0xFF98A2B3),
    outlineVariant = Color(0xFFE6E9EF),
)

private val DarkColorScheme: ColorScheme = darkColorScheme(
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
    surfaceVariant = Color(0xFF242C33),
    onSurfaceVariant = Color(0xFFBFC6D0),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
)

@Composable
fun OrdersTheme(content: @Composable () -> Unit) {
    // Read during composition, so after the system theme changes the next composition uses the
    // other scheme.
    val colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}

/**
 * The key is trimmed and lowercased, independent of locale, before matching, so " Ready " becomes
 * "ready" and gets the green pair; any unmatched key, including an empty one, gets the neutral
 * gray pair.
 */
fun orderStatusChipColors(statusKey: String): StatusChipColors = when (statusKey.trim().lowercase()) {
    "preparing", "accepted" -> StatusChipColors(
        background = Color(0xFFE8F0FF),
        foreground = Color(0xFF1D4ED8),
    )
    "ready", "handoff", "delivering", "completed" -> StatusChipColors(
        background = Color(0xFFDCFCE7),
        foreground = Color(0xFF15803D),
    )
    "canceled_by_customer", "canceled_by_seller", "canceled_by_admin", "delivery_failed" -> StatusChipColors(
        background = Color(0xFFFEE2E2),
        foreground = Color(0xFFB42318),
    )
    else -> StatusChipColors(
        background = Color(0xFFEEF2F7),
        foreground = Color(0xFF475467),
    )
}
