package com.selnenix.vl

/**
 * Defaults describe the state before any load: no posts, nothing pending, and paging not yet at
 * its end.
 */
data class CommunityComposeUiState(
    val posts: List<CommunityComposePost> = emptyList(),
    val channelInvite: CommunityChannelInviteDto? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val needsLogin: Boolean = false,
    /** Earlier posts stay on screen while a refresh runs. */
    val showingCachedPosts: Boolean = false,
    val errorMessage: String? = null,
    /** Следующий offset (0 → с первой страницы). */
    val nextOffset: Int = 0,
    /** Всего постов. */
    val totalCount: Int = 0,
    val endReached: Boolean = false,
    val pendingLikeIds: Set<Int> = emptySet(),
    val pendingOpenPostId: Int = 0,
)
