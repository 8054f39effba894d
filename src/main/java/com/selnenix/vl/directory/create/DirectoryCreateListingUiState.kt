/*
 * Models the create-or-edit listing screen as one of three states: loading, an editable form with
 * submission flags and progress text, or an error carrying a message.
 */
package com.selnenix.vl.directory.create

sealed interface DirectoryCreateListingUiState {
    data object Loading : DirectoryCreateListingUiState

    data class Editing(
        val form: CreateListingFormState,
        val isEditMode: Boolean,
        val isPublishedEdit: Boolean = false,
        val isOfficial: Boolean = false,
        val isSubmitting: Boolean = false,
        /** Краткая стадия отправки. */
        val submitProgress: String = "",
    ) : DirectoryCreateListingUiState

    data class Error(val message: String) : DirectoryCreateListingUiState
}
