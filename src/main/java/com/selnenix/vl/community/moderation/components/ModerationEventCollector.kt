/*
 * Builds a collector that turns one-off moderation events into UI effects: a short toast, the back
 * callback, or an animated scroll to a post.
 */
package com.selnenix.vl.community.moderation.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import com.selnenix.vl.community.moderation.CommunityModerationEvent
import com.selnenix.vl.community.moderation.CommunityModerationUiState
import kotlinx.coroutines.flow.FlowCollector

internal fun ModerationEventCollector(
    context: Context,
    state: CommunityModerationUiState,
    listState: LazyListState,
    onBack: () -> Unit,
): FlowCollector<CommunityModerationEvent> {
    return FlowCollector { ev ->
        when (ev) {
            is CommunityModerationEvent.ShowToast ->
                Toast.makeText(context, ev.message, Toast.LENGTH_SHORT).show()

            CommunityModerationEvent.Finish -> onBack()

            is CommunityModerationEvent.ScrollToPost -> {
                // Searches the items of the state passed in by post id, so a post that is third in
                // the list gives idx 2.
                val idx = state.items.indexOfFirst { it.id == ev.postId }
                // A missing post gives -1 and is skipped; the suspending scroll is allowed because
                // emit suspends.
                if (idx >= 0) listState.animateScrollToItem(idx)
            }
        }
    }
}
