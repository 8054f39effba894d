package com.selnenix.vl.directory.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Centralized color tokens for the directory components.
 *
 * Sections:
 *  1. Gradient tokens — hardcoded, never change with theme
 *  2. Fixed semantic and status colors — hardcoded
 *  3. Text, surface and action tokens — taken from MaterialTheme
 *  4. Warning color — depends on the system dark theme
 */
internal object DirectoryColors {

    // ── Gradient tokens (do not change with theme) ──────────────
    val gradientStart = Color(0xFF3B82F6)
    val gradientMid   = Color(0xFF2563EB)
    val gradientEnd   = Color(0xFF1E3A8A)

    // ── Semantic colors (fixed values) ──────────────────────────
    val success = Color(0xFF166534)
    val successContainer = Color(0xFFDCFCE7)
    val warningContainer = Color(0xFFFEF3C7)

    val promoted = Color(0xFF92400E)
    /**
     * Same value as warningContainer, but the moderation badge reads warningContainer, not this.
     */
    val promotedBg = Color(0xFFFEF3C7)

    // ── Status badge colors ─────────────────────────────────────
    val statusActiveFg = success
    val statusActiveBg = successContainer

    /**
     * Moderation badges reuse promoted and warningContainer, so editing either also recolors this
     * badge.
     */
    val statusModerationFg = promoted
    val statusModerationBg = warningContainer

    val statusInactiveFg = Color(0xFFB91C1C)
    val statusInactiveBg = Color(0xFFFEE2E2)

    val statusDraftFg = Color(0xFF374151)
    val statusDraftBg = Color(0xFFF3F4F6)

    // ── Text tokens (from MaterialTheme) ────────────────────────
    val textPrimary: Color    @Composable get() = MaterialTheme.colorScheme.onSurface
    /**
     * These getters are composable: they can only be read during composition and return the
     * current theme's colors on each read.
     */
    val textSecondary: Color  @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color       @Composable get() = MaterialTheme.colorScheme.outline

    // ── Surface & background tokens ─────────────────────────────
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background
    val cardBackground: Color   @Composable get() = MaterialTheme.colorScheme.surface
    val cardBorder: Color       @Composable get() = MaterialTheme.colorScheme.outlineVariant

    // ── Primary action colors ───────────────────────────────────
    val info: Color          @Composable get() = MaterialTheme.colorScheme.primary
    val onInfo: Color        @Composable get() = MaterialTheme.colorScheme.onPrimary
    val infoContainer: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer

    val error: Color           @Composable get() = MaterialTheme.colorScheme.error
    val errorContainer: Color  @Composable get() = MaterialTheme.colorScheme.errorContainer

    // ── Light/dark aware color helpers ──────────────────────────
    // Warning color: amber in dark theme, brown-orange in light theme
    val warning: Color
        /**
         * Dark mode here follows the system setting, not the MaterialTheme in effect, so a screen
         * forced into a light or dark theme can get the other variant.
         */
        @Composable get() = if (isSystemInDarkTheme()) {
            Color(0xFFFBBF24)
        } else {
            // Same value as promoted, but a separate literal, so changing promoted leaves this one
            // alone.
            Color(0xFF92400E)
        }
}
