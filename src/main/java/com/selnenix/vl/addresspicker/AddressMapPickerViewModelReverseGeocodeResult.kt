/*
 * Applies a reverse geocode result only if reverseVersion still matches and the state coordinates
 * equal the queried ones. The address fields are then filled from a sole candidate or from the raw
 * address.
 */
package com.selnenix.vl.addresspicker

import kotlinx.coroutines.flow.update

internal fun AddressMapPickerViewModel.applyReverseGeocodeResult(
    version: Int,
    nearby: NearbyAddressResultDto?,
    lat: Double,
    lng: Double,
    address: String,
    queryVersion: Int,
) {
    if (version != reverseVersion) return
    // Exact Double comparison, so any pin move since the query discards this result.
    if (_state.value.lat != lat || _state.value.lng != lng) return
    val candidates = nearby?.candidates.orEmpty()
    // Only a single candidate is auto-confirmed. None or several leave addressChoice null.
    val searchCandidate = candidates.singleOrNull()
    // The candidate's own coordinates are replaced by the queried point.
    val confirmed = searchCandidate?.selection?.copy(lat = lat, lng = lng)
    _state.update {
        it.copy(
            address = confirmed?.address ?: address,
            searchQuery = if (!searchFocused && queryVersion == searchQueryVersion && address != "Точка на карте") {
                address
            } else {
                it.searchQuery
            },
            addressChoice = confirmed,
            nearby = candidates,
            reverseLoading = false,
            manualAddress = confirmed?.address ?: address.takeIf { it != "Точка на карте" }.orEmpty(),
            house = confirmed?.house ?: addressHouse(address),
            corpus = confirmed?.corpus.orEmpty(),
            building = confirmed?.building.orEmpty(),
            houseNumberMissing = confirmed?.houseNumberMissing ?: false,
        )
    }
}
