/*
 * Four fixed note values that a PickerPinState can carry, or omit.
 */
package com.selnenix.vl.addresspicker

enum class PickerPinNote {
    UNVERIFIED_HOUSE,
    MANUAL,
    NEAR_HOUSE,
    APPROXIMATE
}
