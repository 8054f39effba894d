/*
 * Supplies the order detail screen's Material 3 theme and its chip color pairs. OrderDetailTheme
 * picks one of the two private color schemes at the end of the file by the system dark setting and
 * passes the content straight to MaterialTheme. The two chip functions map an order status string
 * or a DeliverySeverity to one of four fixed StatusChipColors pairs (blue, green, red, gray), and
 * these pairs are constants, so they stay the same in light and dark mode.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selnenix.vl.food_seller.orderdetail.DeliverySeverity

@Composable
fun OrderDetailTheme(
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is read during composition, so the scheme switches when the system
    // setting changes and this call recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        content = content,
    )
}

/**
 * The key is trimmed and lowercased before matching, so " Ready " becomes "ready" and gets the
 * green pair, while any key not listed falls through to the gray pair.
 */
fun orderStatusChipColors(statusKey: String): StatusChipColors = when (statusKey.trim().lowercase()) {
    "accepted", "preparing" -> StatusChipColors(background = Color(0xFFE8F0FF), foreground = Color(0xFF1D4ED8))
    "ready", "delivering", "handoff", "completed" -> StatusChipColors(background = Color(0xFFDCFCE7), foreground = Color(0xFF15803D))
    "canceled_by_customer", "canceled_by_seller", "canceled_by_admin", "delivery_failed" -> StatusChipColors(background = Color(0xFFFEE2E2), foreground = Color(0xFFB42318))
    else -> StatusChipColors(background = Color(0xFFEEF2F7), foreground = Color(0xFF475467))
}

/**
 * The when has no else branch, so adding a DeliverySeverity value stops compilation until it is
 * given a color pair here.
 */
fun deliveryChipColors(severity: DeliverySeverity): StatusChipColors = when (severity) {
    DeliverySeverity.Success -> StatusChipColors(background = Color(0xFFDCFCE7), foreground = Color(0xFF15803D))
    DeliverySeverity.Info -> StatusChipColors(background = Color(0xFFE8F0FF), foreground = Color(0xFF1D4ED8))
    DeliverySeverity.Danger -> StatusChipColors(background = Color(0xFFFEE2E2), foreground = Color(0xFFB42318))
    DeliverySeverity.Neutral -> StatusChipColors(background = Color(0xFFEEF2F7), foreground = Color(0xFF475467))
}

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F0FF),
    onPrimaryContainer = Color(0xFF0A2540),
    secondary = Color(0xFF6B7280),
    onSecondary = Color.White,
    error = Color(0xFFB42318),
    onError = Color.White,
    background = Color(0xFFF5F6F8),
    onBackground = Color(0xFF1F2937),
    surface = Color.White,
    onSurface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFFF3F4F6),
    onSurfaceVariant = Color(0xFF6B7280),
    outline = Color(0xFF98A2B3),
    outlineVariant = Color(0xFFE6E9EF),
)

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),
    secondary = Color(0xFFB7BFCB),
    onSecondary = Color(0xFF1F2937),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF242C33),
    onSurfaceVariant = Color(0xFFBFC6D0),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
)
