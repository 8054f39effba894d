/*
 * Models the category list screen as loading, loaded items with a refresh flag, or an error
 * message with a retry flag.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.DirectoryCategoryDto

sealed interface DirectoryCategoriesUiState {
    data object Loading : DirectoryCategoriesUiState
    data class Content(
        val items: List<DirectoryCategoryDto>,
        val isRefreshing: Boolean = false,
    ) : DirectoryCategoriesUiState
    data class Error(
        val message: String,
        val isRetrying: Boolean = false,
    ) : DirectoryCategoriesUiState
}
