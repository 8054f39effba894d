/*
 * Supplies the courier cabinet's Material 3 theme. Two fixed color schemes, one light and one
 * dark, are built once when the file loads, and the composable picks one by the system dark-mode
 * setting each time it composes. The chosen scheme is installed through MaterialTheme, and inside
 * it the default content color becomes that scheme's onSurface. Both schemes take their outline
 * color from CourierIndicatorPalette hint constants, so changing those constants also changes
 * every outline.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Any role not set here keeps the lightColorScheme default.
 */
private val CourierLightScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = Color(0xFF0A2A6B),
    secondary = Color(0xFF0F766E),
    onSecondary = Color.White,
    error = Color(0xFFB42318),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF111827),
    surface = Color.White,
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE9EEF5),
    onSurfaceVariant = Color(0xFF475569),
    surfaceContainerLow = Color(0xFFF8FAFC),
    surfaceContainer = Color(0xFFF1F5F9),
    surfaceContainerHigh = Color(0xFFE9EEF5),
    surfaceContainerHighest = Color(0xFFE2E8F0),
    outline = Color(CourierIndicatorPalette.LIGHT_HINT),
    outlineVariant = Color(0xFFD6E1EE),
)

/**
 * Sets the same roles as the light scheme; roles left out fall back to darkColorScheme defaults.
 */
private val CourierDarkScheme = darkColorScheme(
    primary = Color(0xFF93C5FD),
    onPrimary = Color(0xFF00306E),
    primaryContainer = Color(0xFF16356E),
    onPrimaryContainer = Color(0xFFD7E3FF),
    secondary = Color(0xFF6FD9CE),
    onSecondary = Color(0xFF003731),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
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
    outline = Color(CourierIndicatorPalette.DARK_HINT),
    outlineVariant = Color(0xFF353D46),
)

@Composable
fun CourierCabinetTheme(
    content: @Composable () -> Unit,
) {
    // This is read on each composition, so when the system mode changes, recomposition swaps to
    // the other scheme.
    val colorScheme = if (isSystemInDarkTheme()) {
        CourierDarkScheme
    } else {
        CourierLightScheme
    }
    MaterialTheme(
        colorScheme = colorScheme,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurface,
            content = content,
        )
    }
}
