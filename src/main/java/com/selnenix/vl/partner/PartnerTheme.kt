/*
 * Supplies the app's Material 3 theme by choosing one of two fixed color schemes based on the
 * system dark-mode setting. Each scheme sets only the primary, secondary, background, surface,
 * error and outline roles. Every other role keeps the default from lightColorScheme or
 * darkColorScheme. PartnerTheme wraps its content in MaterialTheme, so descendants read these
 * colors through MaterialTheme.colorScheme. Typography and shapes are left at Material defaults.
 */
package com.selnenix.vl.partner

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette: each on* color is the content color drawn over its paired role, so changing one
 * side of a pair affects legibility of the other.
 */
private val LightColorScheme = lightColorScheme(
    // Primary
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = Color(0xFF0A2540),

    // Secondary
    secondary = Color(0xFF6B7280),
    onSecondary = Color.White,

    // Background
    background = Color(0xFFF5F6F8),
    onBackground = Color(0xFF1F2937),

    // Surface
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFFF3F4F6),
    onSurfaceVariant = Color(0xFF6B7280),

    // Error
    error = Color(0xFFB42318),
    onError = Color.White,

    // Outline
    outline = Color(0xFF9CA3AF),
    outlineVariant = Color(0xFFD6E1EE),
)

/**
 * Dark palette, setting the same roles as the light one so that switching modes never leaves a
 * role customised in one mode and defaulted in the other.
 */
private val DarkColorScheme = darkColorScheme(
    // Primary
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),

    // Secondary
    secondary = Color(0xFFB7BFCB),
    onSecondary = Color(0xFF1F2937),

    // Background
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),

    // Surface
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF242C33),
    onSurfaceVariant = Color(0xFFBFC6D0),

    // Error
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),

    // Outline
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
)

/** Returns [darkColor] when [dark] is set, otherwise [light]. */
private fun pick(dark: Boolean, light: Color, darkColor: Color): Color {
    if (dark) {
        return darkColor
    }
    return light
}

@Composable
fun PartnerTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of the system setting picks the
    // other scheme on the next composition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        content = content,
    )
}
