/*
 * Four suggest configuration states; SuggestUiState starts at LOADING by default.
 */
package com.selnenix.vl.addresspicker

enum class SuggestConfigStatus {
    LOADING,
    ENABLED,
    DISABLED,
    ERROR
}
