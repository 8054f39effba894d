/*
 * Defines the app's Material 3 look: a light and a dark color scheme, a typography scale and a set
 * of corner shapes, all built once at file level. CommunityTheme picks the scheme from the system
 * dark-mode setting and wraps its content in MaterialTheme with the shared shapes and typography.
 * Screens reach these values only through MaterialTheme, since they are private here.
 */
package com.selnenix.vl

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
 * Every role, including all surfaceContainer tiers, is set explicitly, so no light color comes
 * from the Material defaults; surfaceTint equals primary.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBE7FF),
    onPrimaryContainer = Color(0xFF071A3F),
    secondary = Color(0xFF0F766E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC9F2EC),
    onSecondaryContainer = Color(0xFF00201C),
    tertiary = Color(0xFFB45309),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE3BF),
    onTertiaryContainer = Color(0xFF2A1700),
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE6EBF2),
    onSurfaceVariant = Color(0xFF475569),
    surfaceTint = Color(0xFF2563EB),
    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFDDE3EC),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFEFF3F8),
    surfaceContainerHighest = Color(0xFFE7ECF3),
    surfaceContainerLow = Color(0xFFF8FAFC),
    surfaceContainerLowest = Color(0xFFFFFFFF)
)

/**
 * Sets the same roles as the light scheme; some dark on-colors reuse light container tones, e.g.
 * onSecondaryContainer and onTertiaryContainer equal the light secondaryContainer and
 * tertiaryContainer.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF052B6E),
    primaryContainer = Color(0xFF1E47A8),
    onPrimaryContainer = Color(0xFFD9E2FF),
    secondary = Color(0xFF7FD8CD),
    onSecondary = Color(0xFF003731),
    secondaryContainer = Color(0xFF005048),
    onSecondaryContainer = Color(0xFFC9F2EC),
    tertiary = Color(0xFFFFB95C),
    onTertiary = Color(0xFF452B00),
    tertiaryContainer = Color(0xFF623F00),
    onTertiaryContainer = Color(0xFFFFE3BF),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3F454D),
    onSurfaceVariant = Color(0xFFBFC6D0),
    surfaceTint = Color(0xFFAEC6FF),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFF1A2127),
    surfaceContainerHigh = Color(0xFF242C33),
    surfaceContainerHighest = Color(0xFF2F373F),
    surfaceContainerLow = Color(0xFF161C22),
    surfaceContainerLowest = Color(0xFF0A0E12)
)

/**
 * Starts from the default Material typography and overrides six styles, so display, headline and
 * the other body, label and title styles keep their defaults; titleMedium rises to 17 sp and
 * bodyLarge gets a 23 sp line height.
 */
private val CommunityTypographyScale = Typography().let { base ->
    base.copy(
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
        titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    )
}

/**
 * Radii grow from 6 dp to 28 dp; changing one value restyles every component that uses that size.
 */
private val CommunityShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun CommunityTheme(content: @Composable () -> Unit) {
    // The dark-mode check is read during composition, so a change in the system setting recomposes
    // and swaps only the color scheme; shapes and typography are the same in both modes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme,
        shapes = CommunityShapes,
        typography = CommunityTypographyScale,
        content = content
    )
}
