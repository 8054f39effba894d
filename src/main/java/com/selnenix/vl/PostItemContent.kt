/*
 * Renders one lazy-list row by casting the snapshot item at the index to a post, treating it as
 * liked when its id is pending, and handing the card per-post like and comment callbacks.
 */
package com.selnenix.vl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PostItemContent(
    private val itemsSnapshot: List<Any?>,
    private val userId: Int,
    private val state: CommunityComposeUiState,
    private val onToggleLikeForPost: (Int) -> Unit,
    private val openComments: (CommunityComposePost) -> Unit,
    private val onOpenPostPhotos: (CommunityComposePost, List<String>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        // Throws ClassCastException when the item at this index is not a post.
        val post = itemsSnapshot[idx] as CommunityComposePost
        val liked = state.pendingLikeIds.contains(post.id)
        // Remembered per callback and post, so recompositions reuse the same lambda.
        val onLike =
            remember(onToggleLikeForPost, post) { { onToggleLikeForPost(post.id) } }
        val onOpenComments = remember(openComments, post) { { openComments(post) } }
        CommunityPostCard(
            post,
            userId,
            liked,
            onLike,
            onOpenComments,
            onOpenPostPhotos,
        )
    }
}
