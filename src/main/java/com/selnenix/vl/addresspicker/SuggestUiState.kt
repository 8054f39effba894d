/*
 * Defaults give the starting state: LOADING status, no suggestions, and every flag false until
 * updated.
 */
package com.selnenix.vl.addresspicker

data class SuggestUiState(
    val status: SuggestConfigStatus = SuggestConfigStatus.LOADING,
    val suggestions: List<AddressSuggestionDto> = emptyList(),
    val loading: Boolean = false,
    val unavailable: Boolean = false,
    val retrying: Boolean = false,
    val empty: Boolean = false
)
