/*
 * Holds ready-made composable lambdas for the notifications screen. They provide a loading-more
 * list item and white mark-all-read and refresh icons, each labelled from a string resource.
 */
package com.selnenix.vl.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selnenix.vl.R

internal object NotificationsScreenComposableSingletons {
    /**
     * Ignores its LazyItemScope argument and only shows NotificationsLoadingMore, so it can be
     * passed straight into a lazy list item slot.
     */
    val loadingMoreItem: @Composable (LazyItemScope) -> Unit = {
        NotificationsLoadingMore()
    }
    val markAllReadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.DoneAll,
            contentDescription = stringResource(R.string.notifications_mark_all_read),
            tint = Color.White,
        )
    }
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.notifications_refresh),
            tint = Color.White,
        )
    }
}
