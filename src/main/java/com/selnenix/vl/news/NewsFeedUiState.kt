/*
 * Immutable snapshot of a paged news screen: loaded items, loading flags, error text and next-page
 * cursor.
 */
package com.selnenix.vl.news

import com.selnenix.vl.NewsItemDto

data class NewsFeedUiState(
    val items: List<NewsItemDto> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val isEmpty: Boolean = false,
    val nextCursor: String? = null,
)
