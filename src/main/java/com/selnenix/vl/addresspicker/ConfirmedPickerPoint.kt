/*
 * Holds an address with its coordinates and details. When no house is given, the house field is
 * derived from the address text via addressHouse, and the other fields have fixed defaults.
 */
package com.selnenix.vl.addresspicker

data class ConfirmedPickerPoint(
    val address: String,
    val lat: Double,
    val lng: Double,
    val house: String = addressHouse(address),
    val corpus: String = "",
    val building: String = "",
    val source: String = "legacy",
    val precision: String = "manual",
    val confirmedByUser: Boolean = true,
    val verifiedByProvider: Boolean = false,
    val fiasId: String? = null,
    val houseNumberMissing: Boolean = false,
)
