/*
 * Holds an address-suggestion response: an availability flag, an optional reason and the
 * suggestions.
 */
package com.selnenix.vl.addresspicker

data class AddressSuggestResultDto(
    val available: Boolean,
    val reason: String?,
    val suggestions: List<AddressSuggestionDto>,
)
