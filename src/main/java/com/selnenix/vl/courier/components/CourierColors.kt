/*
 * Central colour palette for the courier UI components, available as one shared object with no
 * state of its own. A few brand and rating colours are constants. The rest are @Composable
 * getters, so they can only be read during composition. Those getters either forward to the
 * current MaterialTheme colour scheme or choose between two fixed colours using the system
 * dark-mode setting. The helper functions at the end map a rating or a status string onto these
 * tokens, so screens get matching foreground and container colours from one place.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object CourierColors {
    /** Градиент (фиксированные бренд-цвета) */
    val gradientStart = Color(0xFF1D4ED8)
    val gradientEnd = Color(0xFF1E40AF)

    /** Рейтинг */
    val ratingLow = Color(0xFFEF4444)
    /**
     * ratingColor uses these three constants directly, with thresholds at 3.0 and 4.2.
     */
    val ratingMid = Color(0xFFF59E0B)
    val ratingHigh = Color(0xFF10B981)
    val experienceBlue = Color(0xFF0EA5E9)

    /**
     * Each read of a getter like this one looks up the colour scheme again. The result therefore
     * follows whatever MaterialTheme is active at the call site, including nested theme overrides.
     */
    val textPrimary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val textSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val textHint: Color
        /**
         * Getters like this one check isSystemInDarkTheme() instead of the colour scheme. If a
         * screen forces a light or dark MaterialTheme that differs from the system setting, these
         * colours will not match the rest of that screen.
         */
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF8A919B) else Color(0xFF5F6B7C)

    val cardBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val cardBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val screenBackground: Color
        @Composable get() = MaterialTheme.colorScheme.background

    val tonalSurface: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    val tonalSurfaceLow: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainer

    val crystal: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFA5B4FC) else Color(0xFF6366F1)

    /** Семантические цвета */
    val success: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF34D399) else Color(0xFF10B981)

    val successContainer: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF103A2D) else Color(0xFFD1FAE5)

    val successText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF6EE7B7) else Color(0xFF166534)

    val warning: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFFF59E0B)

    val warningContainer: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF3A2E0A) else Color(0xFFFEF3C7)

    val warningText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFFBD27A) else Color(0xFF92400E)

    val error: Color
        @Composable get() = MaterialTheme.colorScheme.error

    val errorContainer: Color
        @Composable get() = MaterialTheme.colorScheme.errorContainer

    val errorText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFFFB4AB) else Color(0xFFB42318)

    val info: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF93C5FD) else Color(0xFF1D4ED8)

    val infoContainer: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF16356E) else Color(0xFFDBEAFE)

    val infoText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFBBD4FF) else Color(0xFF1D4ED8)

    val transit: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF5EEAD4) else Color(0xFF0D9488)

    val transitContainer: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF0F3D38) else Color(0xFFCCFBF1)

    val transitText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF7DE6D4) else Color(0xFF0F766E)

    val neutralContainer: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    val neutralText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val onlineGreen: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF34D399) else Color(0xFF10B981)

    val onlineGreenContainer: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF103A2D) else Color(0xFFECFDF5)

    val offlineContainer: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    @Composable
    fun ratingColor(rating: Double?): Color =
        when {
            (rating ?: 0.0) < 3.0 -> ratingLow
            (rating ?: 0.0) < 4.2 -> ratingMid
            else -> ratingHigh
        }

    @Composable
    fun statusColor(status: String): Color = when (status.trim().lowercase()) {
        "approved" -> success
        "pending_review" -> info
        "suspended" -> warning
        "blocked" -> error
        else -> textHint
    }

    @Composable
    fun statusContainerColor(status: String): Color = when (status.trim().lowercase()) {
        "approved" -> successContainer
        "pending_review" -> infoContainer
        "suspended" -> warningContainer
        "blocked" -> errorContainer
        else -> neutralContainer
    }
}
