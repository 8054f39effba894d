/*
 * Holds the Compose lambdas for the moderation detail screen: the hint for the comment field and
 * the labels of its three action buttons. Each is a single object property, so the same lambda
 * instance is reused on every recomposition instead of being built again. The button labels are
 * RowScope extensions, which matches the content slot of Material buttons. All three labels use 13
 * sp text. Only the approve label is bold and drawn in onPrimary, the color meant for content on a
 * primary-colored surface.
 */
package com.selnenix.vl.courier.verification.moderation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Содержимое подсказки поля комментария и кнопок экрана модерации заявки.
 */
internal object ComposableSingletonsCourierModerationDetailScreen {
    val commentHint: @Composable () -> Unit = {
        Text(stringResource(R.string.courier_moderation_comment_hint))
    }

    val needsFixLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.courier_moderation_needs_fix), fontSize = 13.sp)
    }

    val rejectLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.courier_moderation_reject), fontSize = 13.sp)
    }

    val approveLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.courier_moderation_approve),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
