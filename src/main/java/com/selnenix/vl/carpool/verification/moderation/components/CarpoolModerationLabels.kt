/*
 * Composable labels for carpool moderation actions and courier refresh, each reading its text from
 * a string resource. Four are RowScope extensions, so they can be called only where a RowScope
 * receiver is in scope; the comment hint label has no receiver and no font settings.
 */
package com.selnenix.vl.carpool.verification.moderation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

@Composable
fun RowScope.CourierRefreshLabel() {
    Text(stringResource(R.string.courier_refresh), fontSize = 13.sp)
}

@Composable
fun CarpoolModerationCommentHintLabel() {
    Text(stringResource(R.string.carpool_moderation_comment_hint))
}

@Composable
fun RowScope.CarpoolModerationNeedsFixLabel() {
    Text(stringResource(R.string.carpool_moderation_needs_fix), fontSize = 13.sp)
}

@Composable
fun RowScope.CarpoolModerationRejectLabel() {
    Text(stringResource(R.string.carpool_moderation_reject), fontSize = 13.sp)
}

/**
 * Unlike the three plain 13 sp labels, this one is bold and uses the theme's onPrimary colour,
 * which is meant for a primary-coloured container.
 */
@Composable
fun RowScope.CarpoolModerationApproveLabel() {
    Text(
        stringResource(R.string.carpool_moderation_approve),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onPrimary
    )
}
