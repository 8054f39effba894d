/*
 * Supplies a Material 3 theme for content by choosing one of two fixed color schemes from the
 * system dark-mode setting. The file also has a helper that picks one of two colors by a flag.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light palette uses ARGB hex values, so the leading FF makes each color fully opaque. Roles
 * not listed keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF0A2540),
    secondary = Color(0xFF6B7280),
    onSecondary = Color.White,
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF6B7280),
    background = Color(0xFFF2F4F8),
    onBackground = Color(0xFF1F2937),
    error = Color(0xFFB42318),
    onError = Color.White,
    outline = Color(0xFFD1D5DB),
    outlineVariant = Color(0xFFE2E8F0),
)

/**
 * The dark palette sets the same sixteen roles as the light one, so switching modes never leaves a
 * role on a default in only one mode.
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
    surfaceVariant = Color(0xFF242C33),
    onSurfaceVariant = Color(0xFFBFC6D0),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    outline = Color(0xFF5A626C),
    outlineVariant = Color(0xFF3A424B),
)

@Composable
internal fun VerificationTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition. A change of the system setting therefore
    // swaps the whole scheme for everything inside content.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        content = content,
    )
}

// Chooses the dark or light variant of a color.
private fun pick(dark: Boolean, light: Color, darkC: Color): Color {
    // Only the flag decides the result. For example, pick(false, light, darkC) returns light even
    // when the two colors are equal.
    if (dark) {
        return darkC
    }
    return light
}
