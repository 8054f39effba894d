/*
 * Pairs two pin flags with an optional PickerPinNote; data class, compared by value.
 */
package com.selnenix.vl.addresspicker

data class PickerPinState(
    val pinRequired: Boolean,
    val needsCheck: Boolean,
    val note: PickerPinNote?
)
