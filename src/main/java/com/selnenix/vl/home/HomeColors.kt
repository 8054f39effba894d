/*
 * Fixed, fully opaque ARGB palette for the home screen that ignores light and dark mode, unlike
 * the theme-driven roles in HomeC. Values are grouped by use: base surfaces and text, accents,
 * tile backgrounds with accents, grid tile gradients, and request status badges. Within a group,
 * entries pair up by name suffix, such as Start with End and a foreground with its Bg.
 */
package com.selnenix.vl.home

import androidx.compose.ui.graphics.Color

/** Палитра главной. */
internal object HomeColors {
    val screenBackground = Color(0xFFF5F6F8)
    val cardBackground = Color(0xFFFFFFFF)
    val cardBorder = Color(0xFFE6E9EF)

    /**
     * These are the same three literals as the header stops in HomeBrand, but they are separate
     * values, so editing one set leaves the other unchanged.
     */
    val topBarGradientStart = Color(0xFF1E3A8A)
    val topBarGradientMid = Color(0xFF1D4ED8)
    val topBarGradientEnd = Color(0xFF3B82F6)

    val textPrimary = Color(0xFF22252B)
    val textSecondary = Color(0xFF4B5563)
    val textHint = Color(0xFF7A808B)
    val textLink = Color(0xFF4D70A9)

    val accentBlue = Color(0xFF1D4ED8)
    /**
     * accentBlueDark repeats the value of topBarGradientStart, and accentBlue repeats
     * topBarGradientMid.
     */
    val accentBlueDark = Color(0xFF1E3A8A)
    val accentGreen = Color(0xFF1E6C3A)
    val accentAmber = Color(0xFFF59E0B)
    val badgeRed = Color(0xFFD96B63)

    /**
     * Holds the same value as accentBlue but is its own constant.
     */
    val crystal = Color(0xFF1D4ED8)

    // Плитки: фон (градиент) и акцент.
    val tileKppStart = Color(0xFFEFF6FF)
    val tileKppEnd = Color(0xFFDBEAFE)
    val tileKppAccent = Color(0xFF1E3A8A)

    val tileCourierStart = Color(0xFFEFF6FF)
    val tileCourierEnd = Color(0xFFBFDBFE)
    val tileCourierAccent = Color(0xFF1D4ED8)

    val tileCarpoolStart = Color(0xFFF0F9FF)
    val tileCarpoolEnd = Color(0xFFE0F2FE)
    val tileCarpoolAccent = Color(0xFF0369A1)

    val tileNewsStart = Color(0xFFEEF2FF)
    val tileNewsEnd = Color(0xFFE0E7FF)
    val tileNewsAccent = Color(0xFF3730A3)

    val tileFoodStart = Color(0xFFF1F5F9)
    val tileFoodEnd = Color(0xFFDDE9F8)
    val tileFoodAccent = Color(0xFF2563EB)

    val tileSupportStart = Color(0xFFF5F3FF)
    val tileSupportEnd = Color(0xFFEDE9FE)
    val tileSupportAccent = Color(0xFF5B21B6)

    // Градиентные плитки сетки.
    val gridTileKppStart = Color(0xFF1E3A8A)
    val gridTileKppEnd = Color(0xFF1D4ED8)
    val gridTileCourierStart = Color(0xFF0369A1)
    val gridTileCourierEnd = Color(0xFF0284C7)
    val gridTileCarpoolStart = Color(0xFF065F46)
    val gridTileCarpoolEnd = Color(0xFF059669)
    val gridTileNewsStart = Color(0xFF4338CA)
    val gridTileNewsEnd = Color(0xFF6366F1)
    val gridTileFoodStart = Color(0xFFB45309)
    val gridTileFoodEnd = Color(0xFFD97706)
    val gridTileSupportStart = Color(0xFF7C3AED)
    val gridTileSupportEnd = Color(0xFFA855F7)

    // Статус-бейджи заявок.
    val statusGreen = Color(0xFF067647)
    val statusGreenBg = Color(0xFFDCFCE7)
    val statusAmber = Color(0xFFB54708)
    val statusAmberBg = Color(0xFFFEF3C7)
    val statusBlue = Color(0xFF175CD3)
    val statusBlueBg = Color(0xFFDBEAFE)
    val statusRed = Color(0xFFB42318)
    val statusRedBg = Color(0xFFFEE4E2)
}
