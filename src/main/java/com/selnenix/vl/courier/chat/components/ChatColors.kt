/*
 * Supplies the colours the chat screen draws with from one object. Fixed brand values are plain
 * Color fields that can be read anywhere. The rest are @Composable getters, so they can only be
 * read inside composition and are recomputed on every read. Each getter either maps a chat role
 * onto a MaterialTheme.colorScheme slot or picks one of two literals by isSystemInDarkTheme(). No
 * state is kept between reads.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Экран-специфичные цвета чата. Основная палитра
 * (primary/background/error/onSurface...) берётся из
 * [MaterialTheme.colorScheme]; здесь добавлены значения, которых
 * в схеме нет как семантической роли:
 *
 * - градиент шапки и своего пузыря;
 * - цвета галочек;
 * - тона, зависящие от тёмной/светлой темы (входящий пузырь,
 *   рамка быстрых ответов, баннер «только чтение»).
 *
 * Зависящие от темы значения — композабл-геттеры, а не фиксированные
 * `val`, чтобы реагировать на смену тёмной/светлой темы.
 */
object ChatColors {
    // Header & user bubble - общие для светлой и тёмной темы.
    val headerGradientStart = Color(0xFF1D4ED8)
    val headerGradientEnd = Color(0xFF2563EB)

    /**
     * Same ARGB values as the header gradient but kept as separate fields, so changing the header
     * pair leaves the sent bubble as it is.
     */
    val bubbleMineStart = Color(0xFF1D4ED8)
    val bubbleMineEnd = Color(0xFF2563EB)
    val bubbleMineText = Color.White
    /**
     * The leading 0xDD is the alpha byte, so the timestamp is drawn at about 87% opacity (221/255)
     * over the bubble gradient.
     */
    val bubbleMineTimestamp = Color(0xDDBFDBFE)

    // Incoming bubble
    val bubbleOther: Color
        /**
         * Chooses by the system dark-mode setting, not by the MaterialTheme in effect. If the app
         * forces a theme that differs from the system, this tone and the others chosen the same
         * way follow the system, while the colorScheme-based getters follow the app theme.
         */
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF222A33) else Color(0xFFF0F4FF)

    val bubbleOtherBorder: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF323B45) else Color(0xFFBFD3F6)

    val bubbleOtherText: Color
        /**
         * Reads the colorScheme in effect at the call site, so a nested MaterialTheme override
         * changes the result.
         */
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val bubbleOtherTimestamp: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    // Author labels
    val authorLabel: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val authorLabelRequest: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    // Date separator chip
    val dateChipBackground: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer

    val dateChipText: Color
        @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer

    // Input bar
    val inputBarBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val inputFieldBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    val inputFieldBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val inputText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val inputPlaceholder: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val inputAccent: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val actionIconDefault: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val closeErrorTint: Color
        @Composable get() = MaterialTheme.colorScheme.onErrorContainer

    // Tick colors
    val tickSent = Color.White
    /**
     * tickSent and tickRead stay the same in both themes, unlike tickOnEmoji below, which reads
     * primary from the current colorScheme.
     */
    val tickRead = Color(0xFF93C5FD)
    val tickOnEmoji: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    // Emoji panel
    val emojiPanelBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val emojiPanelDivider: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    // Quick-reply chips
    val quickReplyBackground: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer

    val quickReplyBorder: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF2C4C86) else Color(0xFF93C5FD)

    val quickReplyText: Color
        @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer

    // Read-only banner
    val readOnlyBannerBackground: Color
        /**
         * Background, text and icon of the banner each switch on the same system setting, so the
         * three always change together.
         */
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFF3A2E0A) else Color(0xFFFEF3C7)

    val readOnlyBannerText: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFFBD27A) else Color(0xFF92400E)

    val readOnlyBannerIcon: Color
        @Composable get() =
            if (isSystemInDarkTheme()) Color(0xFFFBBF24) else Color(0xFFF59E0B)

    val phoneCardIcon: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    // Background, empty-state, error banner
    val screenBackground: Color
        @Composable get() = MaterialTheme.colorScheme.background

    val emptyStateText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val errorBannerBackground: Color
        @Composable get() = MaterialTheme.colorScheme.errorContainer

    val errorBannerText: Color
        @Composable get() = MaterialTheme.colorScheme.onErrorContainer

    val loadingIndicator: Color
        @Composable get() = MaterialTheme.colorScheme.primary
}
