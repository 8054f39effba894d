/*
 * Maps home-screen roles to colors from the current MaterialTheme color scheme, so each value
 * follows whatever light or dark scheme the enclosing theme supplies. Every property is a
 * composable getter that is evaluated again on each read and can only be read inside composition.
 */
package com.selnenix.vl.home

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Semantic colors — resolve to light/dark via [MaterialTheme]. */
internal object HomeC {
    val screenBackground: Color @Composable get() = MaterialTheme.colorScheme.background
    val card: Color @Composable get() = MaterialTheme.colorScheme.surface
    val fieldBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHighest
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    val textLink: Color @Composable get() = MaterialTheme.colorScheme.primary
    /**
     * textLink and accentBlue both resolve to primary, so changing primary in the scheme changes
     * both.
     */
    val accentBlue: Color @Composable get() = MaterialTheme.colorScheme.primary
    val onAccentBlue: Color @Composable get() = MaterialTheme.colorScheme.onPrimary
    val badgeRed: Color @Composable get() = MaterialTheme.colorScheme.error
    val onBadge: Color @Composable get() = MaterialTheme.colorScheme.onError
    val accentGreen: Color @Composable get() = MaterialTheme.colorScheme.secondary
    val onlineBg: Color @Composable get() = MaterialTheme.colorScheme.secondaryContainer
    val onOnlineBg: Color @Composable get() = MaterialTheme.colorScheme.onSecondaryContainer
    /**
     * This color is not taken from the scheme. It checks the system dark setting directly, so a
     * theme that forces light or dark still gets the amber picked by the system setting.
     */
    val accentAmber: Color @Composable get() =
        if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFFF59E0B)
    val progressTrack: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHighest
}
