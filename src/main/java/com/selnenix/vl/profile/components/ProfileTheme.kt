/*
 * Wraps content in MaterialTheme with a profile-specific light or dark color scheme, picked from
 * the system dark-theme setting. Both schemes are private file-level values built once, so the
 * composable only chooses between them and never builds colors per call. Roles not set here keep
 * the Material 3 defaults from lightColorScheme or darkColorScheme.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ProfileTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) ProfileDarkColorScheme else ProfileLightColorScheme,
        content = content,
    )
}

/**
 * Each literal is a packed ARGB value whose leading FF keeps the color fully opaque.
 */
private val ProfileLightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = Color(0xFF0A2A6B),
    secondary = Color(0xFF6B7280),
    onSecondary = Color.White,
    background = Color(0xFFF5F6F8),
    onBackground = Color(0xFF1F2937),
    surface = Color.White,
    onSurface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFFF3F4F6),
    onSurfaceVariant = Color(0xFF6B7280),
    surfaceContainerLow = Color(0xFFFAFBFC),
    surfaceContainer = Color(0xFFF1F3F6),
    surfaceContainerHigh = Color(0xFFEAEDF1),
    surfaceContainerHighest = Color(0xFFE4E8EE),
    outlineVariant = Color(0xFFE5E7EB),
    error = Color(0xFFB42318),
    onError = Color.White,
)

/**
 * Here surface and surfaceContainerLow share one value, so those two roles render identically in
 * dark mode.
 */
private val ProfileDarkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFAAC7FF),
    onPrimary = Color(0xFF002E69),
    primaryContainer = Color(0xFF12356E),
    onPrimaryContainer = Color(0xFFD7E2FF),
    secondary = Color(0xFFC0C7D0),
    onSecondary = Color(0xFF2A2F36),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3F454D),
    onSurfaceVariant = Color(0xFFBFC6D0),
    surfaceContainerLow = Color(0xFF161C22),
    surfaceContainer = Color(0xFF1A2127),
    surfaceContainerHigh = Color(0xFF242C33),
    surfaceContainerHighest = Color(0xFF2F373F),
    outlineVariant = Color(0xFF3A424B),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)
