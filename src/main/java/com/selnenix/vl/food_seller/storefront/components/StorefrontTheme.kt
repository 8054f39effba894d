/*
 * Defines a light and a dark Material 3 color scheme and applies one of them to the whole
 * storefront. StorefrontTheme reads the system dark-mode setting, picks the matching scheme and
 * wraps its content in MaterialTheme. A separate helper chooses between two given colors by a
 * flag.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Edit these two palettes to change the storefront look globally.
// Roles not listed keep the Material defaults.
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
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
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    outline = Color(0xFF98A2B3),
    outlineVariant = Color(0xFFE6E9EF),
)

/**
 * Each on-role is the text and icon color drawn over its base role, so a changed base color here
 * needs its on-color checked too.
 */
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
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
)

@Composable
fun StorefrontTheme(
    content: @Composable () -> Unit,
) {
    // The setting is read during composition, so a system mode change recomposes and swaps the
    // scheme; nothing here lets the app override it.
    val colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme
    // Only the color scheme is passed, so typography and shapes stay the Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}

// Returns the dark variant when [dark] is set, otherwise the light one.
internal fun pick(dark: Boolean, light: Color, darkC: Color): Color {
    // The light color comes before the dark one in the parameters, so pick(true, a, b) returns b.
    if (dark) return darkC
    return light
}
