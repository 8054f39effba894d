/*
 * Supplies the chat screens with a fixed Material 3 color palette in a light and a dark version.
 * The composable wrapper chooses between them from the system dark-mode setting and passes the
 * result to MaterialTheme for its content.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color role not given here, such as tertiary, keeps the lightColorScheme default, so
 * components that use it will not match this palette.
 */
private val ChatLightScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = Color(0xFF0A2A6B),
    secondary = Color(0xFF1D4ED8),
    onSecondary = Color.White,
    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF111827),
    surface = Color.White,
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE9EEF5),
    onSurfaceVariant = Color(0xFF64748B),
    surfaceContainerLow = Color(0xFFF8FAFC),
    surfaceContainer = Color(0xFFF1F5F9),
    surfaceContainerHigh = Color(0xFFE9EEF5),
    surfaceContainerHighest = Color(0xFFE2E8F0),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFE2E8F0),
    error = Color(0xFFB42318),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
)

/**
 * Overrides exactly the same roles as the light scheme, so switching modes changes every
 * customized role together and leaves the rest at darkColorScheme defaults.
 */
private val ChatDarkScheme = darkColorScheme(
    primary = Color(0xFF8FB4FF),
    onPrimary = Color(0xFF00306E),
    primaryContainer = Color(0xFF16356E),
    onPrimaryContainer = Color(0xFFD7E3FF),
    secondary = Color(0xFFAAC7FF),
    onSecondary = Color(0xFF152C57),
    background = Color(0xFF0E1216),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF12181E),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3A424C),
    onSurfaceVariant = Color(0xFFB6BEC9),
    surfaceContainerLow = Color(0xFF161C22),
    surfaceContainer = Color(0xFF1A2128),
    surfaceContainerHigh = Color(0xFF232B33),
    surfaceContainerHighest = Color(0xFF2E3640),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF353D46),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
)

/**
 * Wraps the chat screen in the chat's Material color scheme, following the system dark mode.
 */
@Composable
fun ChatTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system mode change recomposes this call
    // and swaps the scheme. Typography and shapes are not passed, so they come from any enclosing
    // MaterialTheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) ChatDarkScheme else ChatLightScheme,
        content = content,
    )
}
