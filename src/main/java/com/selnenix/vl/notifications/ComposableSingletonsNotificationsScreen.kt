/*
 * Holds stateless composable lambdas: one lazy-list item and two icons. Because they are object
 * vals, each lambda is built once and then reused.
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

// Composable lambdas without captured state, shared across recompositions.
internal object ComposableSingletonsNotificationsScreen {
    /**
     * Fits a LazyItemScope slot and only delegates to NotificationsLoadingMore.
     */
    internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        NotificationsLoadingMore()
    }

    /**
     * The tint is hard-coded white rather than read from the theme, and the description comes from
     * resources.
     */
    internal val markAllReadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DoneAll,
            contentDescription = stringResource(R.string.notifications_mark_all_read),
            tint = Color.White
        )
    }

    /**
     * Same pattern as the mark-all icon, but with the refresh vector.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.notifications_refresh),
            tint = Color.White
        )
    }
}
