/*
 * Represents a news detail screen as loading, a loaded item, or an error message.
 */
package com.selnenix.vl.news.detail

import com.selnenix.vl.NewsItemDto

internal sealed interface NewsDetailUiState {
    data object Loading : NewsDetailUiState
    data class Content(val item: NewsItemDto) : NewsDetailUiState
    data class Error(val message: String) : NewsDetailUiState
}
