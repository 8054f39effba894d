/*
 * Holds the address picker's screen state in one immutable value: map coordinates, the typed
 * address and search query, zone results, suggestion and nearby lists with their loading flags,
 * pin precision flags, and the manual house, corpus and building fields.
 */
package com.selnenix.vl.addresspicker

/**
 * As a data class, each change is made with copy(), which gives a new instance. Equality compares
 * every field, and the list fields are compared element by element. So two states are equal only
 * when all fields match.
 */
data class AddressPickerState(
    val lat: Double = 55.6834,
    val lng: Double = 37.1968,
    val address: String = "",
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val errorMessage: String? = null,
    val statusText: String? = null,
    val recenterVersion: Int = 0,
    val zoneGeoJson: String? = null,
    val zoneHint: String? = null,
    val outsideZone: Boolean = false,
    val suggestions: List<AddressSuggestionDto> = emptyList(),
    val suggestLoading: Boolean = false,
    val suggestUnavailable: Boolean = false,
    val suggestEmpty: Boolean = false,
    val suggestRetrying: Boolean = false,
    val pinNote: String? = null,
    val pinRequired: Boolean = false,
    val nearbyChosen: Boolean = false,
    val pinNeedsCheck: Boolean = false,
    val nearby: List<NearbyAddressDto> = emptyList(),
    val reverseLoading: Boolean = false,
    val addressChoice: ConfirmedPickerPoint? = null,
    val manualAddress: String = "",
    val house: String = "",
    val corpus: String = "",
    val building: String = "",
    val houseNumberMissing: Boolean = false,
    val refinementOpen: Boolean = false,
    val manualEntry: Boolean = false,
)
