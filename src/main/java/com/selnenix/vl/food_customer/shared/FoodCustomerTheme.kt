/*
 * Builds the food section's visual theme from fixed light and dark Material 3 color schemes, two
 * parallel sets of extra colors, adjusted typography and rounded shapes. FoodCustomerTheme is the
 * only public entry point: it uses one flag to pick both the color scheme and the matching
 * extra-color set. It publishes the extras through LocalFoodExtraColors and then wraps the content
 * in MaterialTheme with this file's shapes and typography. Content must be composed inside
 * FoodCustomerTheme to see the dark values; anything outside it falls back to the light extras
 * held as the local's default.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Тема food-раздела: своя палитра, доп. цвета через [LocalFoodExtraColors], свой [MaterialTheme] с типографикой и формой. */

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1455F5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE8FF),
    onPrimaryContainer = Color(0xFF001A43),
    secondary = Color(0xFF555F71),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9E2F9),
    onSecondaryContainer = Color(0xFF121C2B),
    tertiary = Color(0xFF6B5778),
    onTertiary = Color.White,
    background = Color(0xFFEEF1F6),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE6EBF2),
    onSurfaceVariant = Color(0xFF475569),
    surfaceTint = Color(0xFF1455F5),
    error = Color(0xFFB42318),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7A271A),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFDDE3EC),
    scrim = Color.Black,
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF8FAFC),
    surfaceContainer = Color(0xFFF2F5F9),
    surfaceContainerHigh = Color(0xFFECEFF4),
    surfaceContainerHighest = Color(0xFFE5EAF1),
)

/**
 * Dark counterpart of LightColorScheme with the same slots filled, so switching themes never
 * leaves a role on the darkColorScheme default while its light twin is customized.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFAEC6FF),
    onPrimary = Color(0xFF002C71),
    primaryContainer = Color(0xFF0E3FB0),
    onPrimaryContainer = Color(0xFFD9E2FF),
    secondary = Color(0xFFBDC7DC),
    onSecondary = Color(0xFF273141),
    secondaryContainer = Color(0xFF3D4758),
    onSecondaryContainer = Color(0xFFD9E2F9),
    tertiary = Color(0xFFD7BDE6),
    onTertiary = Color(0xFF3B2948),
    background = Color(0xFF0F1418),
    onBackground = Color(0xFFE3E7EC),
    surface = Color(0xFF12181D),
    onSurface = Color(0xFFE3E7EC),
    surfaceVariant = Color(0xFF3F454D),
    onSurfaceVariant = Color(0xFFBFC6D0),
    surfaceTint = Color(0xFFAEC6FF),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8A919B),
    outlineVariant = Color(0xFF3A424B),
    scrim = Color.Black,
    surfaceContainerLowest = Color(0xFF0A0E12),
    surfaceContainerLow = Color(0xFF161C22),
    surfaceContainer = Color(0xFF1A2127),
    surfaceContainerHigh = Color(0xFF242C33),
    surfaceContainerHighest = Color(0xFF2F373F),
)

/**
 * Arguments are positional, so each one's meaning comes from its place in the FoodExtraColors
 * constructor; DarkExtraColors must keep the same order and count or dark mode will show a color
 * in the wrong role.
 */
private val LightExtraColors = FoodExtraColors(
    Color(0xFF10B981),
    Color(0xFFE3F7EC),
    Color(0xFF067647),
    Color(0xFFB42318),
    Color(0xFFFCE7E5),
    Color(0xFFEF4444),
    Color.White,
    Color(0xFF9AA3AF),
    Color(0xFFE3F7EC),
    Color(0xFF067647),
    Color(0xFF2E90FA),
    Color(0xFFF79009),
    Color(0xFF17B26A),
    Color(0xFFF04438),
)

/**
 * Kept index-aligned with LightExtraColors, so the Nth argument here is the dark variant of the
 * Nth light argument.
 */
private val DarkExtraColors = FoodExtraColors(
    Color(0xFF34D399),
    Color(0xFF103A2D),
    Color(0xFF6EE7B7),
    Color(0xFFFF8A80),
    Color(0xFF45130F),
    Color(0xFFF26B6B),
    Color(0xFF2A0A0A),
    Color(0xFF858D98),
    Color(0xFF103A2D),
    Color(0xFF6EE7B7),
    Color(0xFF7CB8FF),
    Color(0xFFFBC07A),
    Color(0xFF6FD99F),
    Color(0xFFFF8A82),
)

/**
 * The default applies only where no provider sits above the reader, which yields the light extras
 * even when the system is dark. Being static, a new provided value recomposes the whole provided
 * subtree rather than tracking individual reads; that suits a value that only changes when the
 * theme flips.
 */
internal val LocalFoodExtraColors = staticCompositionLocalOf { LightExtraColors }

/**
 * Inside run, the bare style names resolve to the stock Material 3 Typography, so each override
 * starts from the stock style and changes only the listed attributes.
 */
private val FoodTypography = Typography().run {
    // Styles not named here keep their stock values, so only these seven differ from plain
    // Material 3.
    copy(
        headlineSmall = headlineSmall.copy(fontWeight = FontWeight.Bold),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        titleSmall = titleSmall.copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = bodyLarge.copy(fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Corner radii grow with each size step from 6 to 28 dp; components pick a step by their Material
 * shape role, not by these numbers.
 */
private val FoodShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * The darkTheme default reads the system setting at each composition, and callers can pass a fixed
 * value to force one mode.
 */
@Composable
fun FoodCustomerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Choosing extras and the color scheme from the same flag keeps both palettes in the same
    // mode.
    val extras = if (darkTheme) DarkExtraColors else LightExtraColors
    // The extras are provided outside MaterialTheme, so content sees both the chosen extras and
    // the chosen colorScheme.
    CompositionLocalProvider(LocalFoodExtraColors provides extras) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            shapes = FoodShapes,
            typography = FoodTypography,
            content = content,
        )
    }
}
