/*
 * Immutable state for an offset-paged post list, holding loading flags, a login requirement, an
 * optional error message and the paging position.
 */
package com.selnenix.vl

data class CommunityMyPostsUiState(
    val posts: List<CommunityMyPostUi> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val needsLogin: Boolean = false,
    val errorMessage: String? = null,
    val nextOffset: Int = 0,
    val total: Int = 0,
    val endReached: Boolean = false,
)
