/*
 * Pairs a selection with its distance in meters.
 */
package com.selnenix.vl.addresspicker

data class NearbyAddressDto(
    val selection: ConfirmedPickerPoint,
    val distanceMeters: Double,
)
