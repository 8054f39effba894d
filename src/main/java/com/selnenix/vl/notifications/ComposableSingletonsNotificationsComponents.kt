/*
 * Keeps one reusable composable lambda for a RowScope slot, so callers get the same instance.
 */
package com.selnenix.vl.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selnenix.vl.R

// Composable lambdas without captured state, shared across recompositions.
internal object ComposableSingletonsNotificationsComponents {
    /**
     * Reads the string resource during composition, so the text follows the current locale.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.notifications_retry))
    }
}
