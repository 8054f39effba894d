/*
 * Wraps composable content in a Material 3 theme that picks one of two fixed color schemes from
 * the system dark-mode setting. It also makes the chosen scheme's onSurface color the default
 * content color for everything inside. Both schemes are private, so other code reaches them only
 * through FreeCourierCallTheme.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

@Composable
fun FreeCourierCallTheme(content: @Composable () -> Unit) {
    // This is read during composition, so when the system switches between light and dark the
    // content recomposes and the scheme is swapped.
    val useDarkTheme = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (useDarkTheme) DarkColorScheme else LightColorScheme
    ) {
        // This sits inside MaterialTheme, so MaterialTheme.colorScheme here already resolves to
        // the chosen scheme; in dark mode, for example, the default content color becomes
        // 0xFFE3E7EC.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurface,
            content = content,
        )
    }
}

/**
 * Any color role not set here keeps the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FF),
    onPrimaryContainer = Color(0xFF0A2540),
    background = Color(0xFFF2F4F8),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF64748B),
    error = Color(0xFFB42318),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    outline = Color(0xFFD1D5DB),
    outlineVariant = Color(0xFFE2E8F0),
)

/**
 * Any color role not set here keeps the darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),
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
    outline = Color(0xFF5A626C),
    outlineVariant = Color(0xFF3A424B),
)
