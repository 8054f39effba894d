/*
 * Defines a Material 3 theme for home content: fixed light and dark color schemes, a typography
 * scale adjusted from Material defaults, and a rounded shape set. All three are private top-level
 * values built once. HomeTheme picks a scheme from the system dark-mode setting and hands it, with
 * the shapes and typography, to MaterialTheme. Anything composed inside reads these through
 * MaterialTheme.
 */
package com.selnenix.vl.home

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each content role is paired with its on* role. Roles not passed here, such as the inverse
 * colors, keep lightColorScheme defaults. surfaceTint repeats primary, so tonal elevation tints
 * toward the primary color.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBE7FF),
    onPrimaryContainer = Color(0xFF06163A),
    secondary = Color(0xFF1E6C3A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD3F2DD),
    onSecondaryContainer = Color(0xFF052712),
    tertiary = Color(0xFFB45309),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE3BF),
    onTertiaryContainer = Color(0xFF2A1700),
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF101727),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF101727),
    surfaceVariant = Color(0xFFE7ECF3),
    onSurfaceVariant = Color(0xFF52607A),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFBFCFE),
    surfaceContainer = Color(0xFFF7F9FC),
    surfaceContainerHigh = Color(0xFFF1F4F9),
    surfaceContainerHighest = Color(0xFFE9EEF6),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFDDE3EC),
    scrim = Color(0xFF000000),
    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    surfaceTint = Color(0xFF1D4ED8),
)

/**
 * Sets the same roles as the light scheme, so switching modes changes no set of overridden keys.
 * surfaceContainerLow equals surface here, and surfaceTint again repeats primary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),
    secondary = Color(0xFF7FD8AB),
    onSecondary = Color(0xFF003920),
    secondaryContainer = Color(0xFF0C4A2C),
    onSecondaryContainer = Color(0xFFC8F2D6),
    tertiary = Color(0xFFFFB95C),
    onTertiary = Color(0xFF452B00),
    tertiaryContainer = Color(0xFF623F00),
    onTertiaryContainer = Color(0xFFFFE3BF),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3F454D),
    onSurfaceVariant = Color(0xFFB7BFCB),
    surfaceContainerLowest = Color(0xFF0A0E12),
    surfaceContainerLow = Color(0xFF161C22),
    surfaceContainer = Color(0xFF1A2127),
    surfaceContainerHigh = Color(0xFF242C33),
    surfaceContainerHighest = Color(0xFF2F373F),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
    scrim = Color(0xFF000000),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    surfaceTint = Color(0xFFAEC6FF),
)

/**
 * Starts from the default Typography and copies only the listed styles, so every other style and
 * attribute stays default. For example, titleMedium gets 17sp SemiBold but keeps the default line
 * height.
 */
private val HomeTypographyScale = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        titleSmall = base.titleSmall.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = base.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        labelMedium = base.labelMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    )
}

/**
 * Corner radii rise from 6dp at extraSmall to 28dp at extraLarge, so larger shape categories look
 * rounder.
 */
private val HomeShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Wrap home UI in this so MaterialTheme lookups inside content resolve to the values above.
 */
@Composable
internal fun HomeTheme(
    content: @Composable () -> Unit,
) {
    // The scheme is chosen only from the system setting, with no in-app override. Because
    // isSystemInDarkTheme is read during composition, a change in system mode swaps the scheme.
    val colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme
    // Shapes and typography are the same in both modes; only colorScheme differs.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = HomeShapes,
        typography = HomeTypographyScale,
        content = content,
    )
}
