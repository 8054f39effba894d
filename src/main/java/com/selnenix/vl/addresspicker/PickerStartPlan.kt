/*
 * Pairs starting coordinates, address text and search query with the PickerStartAction chosen.
 */
package com.selnenix.vl.addresspicker

data class PickerStartPlan(
    val lat: Double,
    val lng: Double,
    val address: String,
    val searchQuery: String,
    val action: PickerStartAction
)
