/*
 * Models the own-listings screen as Loading, AuthRequired, Error with a message, or Content
 * holding items for a userId with a refresh flag.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.DirectoryUserListingDto

sealed interface DirectoryMyListingsUiState {
    data object Loading : DirectoryMyListingsUiState
    data object AuthRequired : DirectoryMyListingsUiState

    data class Error(
        val message: String
    ) : DirectoryMyListingsUiState

    data class Content(
        val items: List<DirectoryUserListingDto>,
        val userId: Int,
        val isRefreshing: Boolean = false
    ) : DirectoryMyListingsUiState
}
