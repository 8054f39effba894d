/*
 * Holds the refresh-button label for the moderation queue screen as one RowScope lambda, built
 * once and reused, with the same 13 sp text as the detail screen's buttons.
 */
package com.selnenix.vl.courier.verification.moderation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Подпись кнопки обновления экрана очереди модерации.
 */
internal object ComposableSingletonsCourierModerationQueueScreen {
    val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.courier_refresh), fontSize = 13.sp)
    }
}
