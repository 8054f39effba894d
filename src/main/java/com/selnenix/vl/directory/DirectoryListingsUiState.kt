/*
 * Models the states of a category's listing feed: Loading before any data, Error with a message,
 * and Content with the loaded items, subcategory filter, paging cursor and in-progress flags.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.DirectoryListingShortDto
import com.selnenix.vl.DirectorySubcategoryDto

sealed interface DirectoryListingsUiState {
    data object Loading : DirectoryListingsUiState

    data class Error(
        val message: String,
        val isRetrying: Boolean = false
    ) : DirectoryListingsUiState

    data class Content(
        val items: List<DirectoryListingShortDto>,
        val subcategories: List<DirectorySubcategoryDto>,
        val selectedSubcategoryId: Int?,
        val total: Int,
        val nextOffset: Int,
        val isLoadingMore: Boolean = false,
        val loadMoreFailed: Boolean = false,
        val isRefreshing: Boolean = false,
        val currentUserId: Int?,
        val query: String = ""
    ) : DirectoryListingsUiState {
        /**
         * More pages exist only while some items are loaded and nextOffset is below total. For
         * example, 20 items with total 45 gives 20 < 45, so the result is true.
         */
        val hasMore: Boolean get() = items.isNotEmpty() && nextOffset < total
    }
}
