/*
 * Supplies the colour palette for the verification components. Four gradient and border colours
 * are fixed constants that stay the same in light and dark mode. Every other colour is a
 * @Composable getter that resolves on each read, either from the current MaterialTheme colour
 * scheme or, for the success, warning and error tones, by choosing between two hex values on the
 * system dark-mode setting. Each tone pairs a strong colour with a "Light" variant.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object VerificationColors {

    // ─── Фиксированные (вне темы) ────────────────────────────────
    val gradientStart    = Color(0xFF3B82F6)
    /**
     * Plain vals are created once when the object first loads and never react to theme changes.
     */
    val gradientMid      = Color(0xFF1D4ED8)
    val gradientEnd      = Color(0xFF1E3A8A)
    val primaryBlueBorder = Color(0xFF93C5FD)

    // ─── Через MaterialTheme (автоматически dark/light) ──────────

    val textPrimary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val textSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val textHint: Color
        @Composable get() = MaterialTheme.colorScheme.outline

    val textLabel: Color
        /**
         * This resolves to the same scheme role as textSecondary, and divider likewise matches
         * cardBorder.
         */
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val screenBackground: Color
        @Composable get() = MaterialTheme.colorScheme.background

    val cardBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val cardBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val divider: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val inputBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outline

    val inputBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceVariant

    val primaryBlue: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val primaryBlueLight: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer

    /** Veil over a document preview while its file uploads. */
    val overlayScrim: Color
        /**
         * At alpha 0.8 the surface colour lets a fifth of the preview show through.
         */
        @Composable get() = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)

    // ─── Зелёный ─────────────────────────────────────────────────
    val success: Color
        /**
         * isSystemInDarkTheme reads the device setting, not the MaterialTheme scheme, so these hex
         * pairs follow the system mode even if the surrounding theme was chosen otherwise.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF15803D)

    val successLight: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF0E3A24) else Color(0xFFDCFCE7)

    // ─── Жёлтый ──────────────────────────────────────────────────
    val warning: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFF92400E)

    val warningLight: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF3A2E0A) else Color(0xFFFEF3C7)

    // ─── Красный (ошибка) ────────────────────────────────────────
    val error: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB42318)

    val errorLight: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF5C1512) else Color(0xFFFEE2E2)

    // ─── Синий (инфо) ────────────────────────────────────────────
    val info: Color
        /**
         * The info pair reuses the primary and primaryContainer roles rather than defining its own
         * hex values.
         */
        @Composable get() = MaterialTheme.colorScheme.primary

    val infoLight: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer
}
