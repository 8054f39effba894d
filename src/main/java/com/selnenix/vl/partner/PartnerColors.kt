/*
 * Supplies the partner screens' colors from one object. Header gradient, stat chip and dividends
 * hero colors are plain values created once. All other colors are @Composable getters that read
 * MaterialTheme.colorScheme or isSystemInDarkTheme on each access, so they can only be read during
 * composition and follow the current theme.
 */
package com.selnenix.vl.partner

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PartnerColors {

    // Градиент хедера
    val gradientStart = Color(0xFF3B82F6)
    val gradientMid   = Color(0xFF1D4ED8)
    val gradientEnd   = Color(0xFF1E3A8A)

    // Текст
    val textPrimary:   Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    /**
     * Resolves to the same onSurfaceVariant role as textSecondary, so the two always match.
     */
    val textMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textSubtle: Color @Composable get() = MaterialTheme.colorScheme.outline

    // Фон
    val cardBackground:   Color @Composable get() = MaterialTheme.colorScheme.surface
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background

    // Статусы с поддержкой тёмной темы
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary

    val error: Color @Composable get() = MaterialTheme.colorScheme.error

    /**
     * Chooses from the system dark-mode setting, not the app's color scheme, so it ignores a theme
     * forced light or dark inside the app.
     */
    val success: Color @Composable get() = if (
        isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF15803D)

    val warning: Color @Composable get() = if (
        isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFF92400E)

    val amountPositive: Color @Composable get() = if (
        isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF16A34A)

    /**
     * Shares the error role with error, so negative amounts and error states always get the same
     * color.
     */
    val amountNegative: Color @Composable get() = MaterialTheme.colorScheme.error

    // Навигационная карточка
    val navCardGradientStart: Color @Composable get() = if (
        isSystemInDarkTheme()) Color(0xFF16263B) else Color(0xFFEFF6FF)

    val navCardGradientEnd: Color @Composable get() = if (
        isSystemInDarkTheme()) Color(0xFF1E2A3D) else Color(0xFFDBEAFE)

    val navCardBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val navCardText: Color @Composable get() = MaterialTheme.colorScheme.primary

    // Чипы статистики
    val statChipBackground = Color(0x33FFFFFF)
    /**
     * White at alpha 0x55, about 33% opacity, slightly stronger than the chip fill at 0x33, about
     * 20%.
     */
    val statChipBorder     = Color(0x55FFFFFF)

    // Дивиденды hero
    val dividendsHeroStart    = Color(0xFF0F2D5C)
    val dividendsHeroEnd      = Color(0xFF2563EB)
    val dividendsHeroText     = Color(0xFFD8E8FF)
    /**
     * White at alpha 0x22 (about 13%) for the meta fill and 0x44 (about 27%) for its border.
     */
    val dividendsHeroMetaBg   = Color(0x22FFFFFF)
    val dividendsHeroMetaBorder = Color(0x44FFFFFF)

    // Статус онлайн/офлайн
    val onlineGreen:   Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF15803D)
    /**
     * Uses the same system-based light/dark switch as onlineGreen, while the offline colors below
     * follow the color scheme.
     */
    val onlineGreenBg: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF0E3A24) else Color(0xFFDCFCE7)
    val offlineGray:   Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val offlineGrayBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
    val metricBorder:  Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
}
