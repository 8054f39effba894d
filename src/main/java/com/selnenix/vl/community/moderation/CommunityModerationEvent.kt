/*
 * One-off community moderation events: a toast message, finishing, or scrolling to a post by id.
 */
package com.selnenix.vl.community.moderation

sealed interface CommunityModerationEvent {
    data class ShowToast(val message: String) : CommunityModerationEvent
    data object Finish : CommunityModerationEvent
    data class ScrollToPost(val postId: Int) : CommunityModerationEvent
}
