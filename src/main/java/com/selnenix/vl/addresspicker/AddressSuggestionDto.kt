/*
 * Holds one address suggestion; isHouse is true only when level equals "house".
 */
package com.selnenix.vl.addresspicker

data class AddressSuggestionDto(
    val value: String,
    val unrestrictedValue: String,
    val level: String,
) {
    val isHouse: Boolean
        get() = level == "house"
}
