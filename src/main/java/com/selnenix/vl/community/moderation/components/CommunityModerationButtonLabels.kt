/*
 * Provides the text labels for the moderation screen's refresh, reject and approve buttons, plus a
 * reject hint, each reading its text from a string resource so it follows the app's locale.
 */
package com.selnenix.vl.community.moderation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R

// ── Reusable button-label composables ────────────────────────────────────────

@Composable
internal fun RowScope.RefreshButtonLabel() {
    // Smaller 13 sp text keeps the refresh label compact.
    Text(
        stringResource(R.string.community_moderation_refresh),
        fontSize = 13.sp,
    )
}

/**
 * This is the only label without a RowScope receiver, so it can be called outside a row.
 */
@Composable
internal fun RejectHintLabel() {
    Text(stringResource(R.string.community_moderation_reject_hint))
}

@Composable
internal fun RowScope.RejectButtonLabel() {
    Text(
        stringResource(R.string.community_moderation_reject),
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The onPrimary colour keeps the label readable on a primary-coloured button.
 */
@Composable
internal fun RowScope.ApproveButtonLabel() {
    Text(
        stringResource(R.string.community_moderation_approve),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Bold,
    )
}
