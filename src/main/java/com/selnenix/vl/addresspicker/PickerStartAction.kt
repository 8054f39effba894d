/*
 * Five start actions: restore, or a geocode or reverse step on an address or point.
 */
package com.selnenix.vl.addresspicker

enum class PickerStartAction {
    RESTORE,
    GEOCODE_INITIAL_ADDRESS,
    REVERSE_FALLBACK_POINT,
    GEOCODE_FALLBACK_ADDRESS,
    REVERSE_DEFAULT_POINT
}
