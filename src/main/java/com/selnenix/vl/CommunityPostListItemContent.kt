/*
 * Adds one card per post to a lazy list, plus a trailing item that asks for the next page. Like,
 * comment and photo callbacks and the shared playback pass through to every card.
 */
package com.selnenix.vl

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.Dp

internal fun LazyListScope.communityPostListItems(
    posts: List<CommunityComposePost>,
    userId: Int,
    state: CommunityComposeUiState,
    onToggleLike: (Int) -> Unit,
    onComments: (CommunityComposePost) -> Unit,
    onOpenPhotos: (List<String>, Int) -> Unit,
    playback: CommunityPlayback,
    maxVideoHeight: Dp,
    onLoadMore: () -> Unit,
) {
    // The post id is unique within the feed (the view model drops repeats), as Compose requires.
    items(posts, key = { post -> post.id }) { post ->
        CommunityPostCard(
            post = post,
            userId = userId,
            liked = post.id in state.pendingLikeIds,
            onToggleLike = { onToggleLike(post.id) },
            onComments = { onComments(post) },
            onOpenPhotos = onOpenPhotos,
            playback = playback,
            maxVideoHeight = maxVideoHeight,
        )
    }
    // Reaching the end of the list requests the next page unless everything is loaded
    item {
        // Keyed on posts.size, the effect runs again only when the list size changes, for example
        // from 20 to 40, so one request is made per loaded page.
        LaunchedEffect(posts.size) {
            if (!state.endReached) {
                onLoadMore()
            }
        }
    }
}
