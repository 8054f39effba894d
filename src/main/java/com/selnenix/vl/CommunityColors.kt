/*
 * Maps named roles for community screens onto slots of the Material 3 color scheme. Each getter is
 * @Composable and reads MaterialTheme.colorScheme on every access, so it must be called during
 * composition and follows whichever MaterialTheme encloses the caller. Nothing is cached, and
 * several roles share one slot.
 */
package com.selnenix.vl

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shorthand helpers for community-feature colors in Compose. */
object CommunityColors {

    /**
     * like and alert both resolve to the error slot, so changing the theme's error color changes
     * both at once.
     */
    val like: Color @Composable get() = MaterialTheme.colorScheme.error
    val alert: Color @Composable get() = MaterialTheme.colorScheme.error
    val alertBg: Color @Composable get() = MaterialTheme.colorScheme.errorContainer
    val onAlertBg: Color @Composable get() = MaterialTheme.colorScheme.onErrorContainer
    /**
     * Each foreground and background pair comes from a matching color-scheme pair, such as
     * secondary with onSecondaryContainer, which keeps text readable on its fill.
     */
    val search: Color @Composable get() = MaterialTheme.colorScheme.secondary
    val searchBg: Color @Composable get() = MaterialTheme.colorScheme.secondaryContainer
    val onSearchBg: Color @Composable get() = MaterialTheme.colorScheme.onSecondaryContainer

    /** Default screen background. */
    val screenBg: Color @Composable get() = MaterialTheme.colorScheme.background
    /** Card interior surface. */
    val cardBg: Color @Composable get() = MaterialTheme.colorScheme.surface
    /** Input field fill. */
    val fieldBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHighest
    /**
     * The text roles step down in emphasis: onSurface, then onSurfaceVariant, then outline for
     * hints.
     */
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    val brand: Color @Composable get() = MaterialTheme.colorScheme.primary
    val brandBg: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
    val onBrandBg: Color @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer
    val outline: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    /**
     * The status colors reuse the search, alert and brand slots, so approved matches search,
     * rejected matches alert, and pending matches brand.
     */
    val statusApproved: Color @Composable get() = MaterialTheme.colorScheme.secondary
    val statusApprovedBg: Color @Composable get() = MaterialTheme.colorScheme.secondaryContainer
    val statusRejected: Color @Composable get() = MaterialTheme.colorScheme.error
    val statusRejectedBg: Color @Composable get() = MaterialTheme.colorScheme.errorContainer
    val statusPending: Color @Composable get() = MaterialTheme.colorScheme.primary
    val statusPendingBg: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
}
