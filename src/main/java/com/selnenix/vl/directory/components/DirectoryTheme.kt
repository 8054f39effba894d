/*
 * Supplies a Material 3 theme whose color scheme follows the system dark-mode setting. Both
 * schemes are built once, when the file is first loaded. DirectoryTheme picks one on each
 * composition and passes the caller's content through MaterialTheme, so descendants read these
 * colors via MaterialTheme.colorScheme.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette. Roles not named here keep the defaults of lightColorScheme. Each on-role is the
 * color for content drawn over its matching role.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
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
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    outline = Color(0xFF9CA3AF),
    outlineVariant = Color(0xFFE5E7EB)
)

/**
 * Dark palette that overrides the same set of roles as the light one, so switching modes changes
 * every customized role together.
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
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B)
)

@Composable
fun DirectoryTheme(
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is read during composition, so a system mode change recomposes with the
    // other scheme. Typography and shapes are not passed, so Material defaults apply.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        content = content
    )
}
