/*
 * Seeds the picker from an initial geocoded Address, but only if the user hasn't interacted yet.
 * With no Address, it recenters and reverse geocodes the coordinates already in state.
 */
package com.selnenix.vl.addresspicker

import android.location.Address
import kotlinx.coroutines.flow.update

internal fun AddressMapPickerViewModel.geocodeInitialPoint(point: Address?, query: String) {
    if (userInteracted) return
    if (point != null) {
        // A missing or blank first address line falls back to the query.
        val addr = point.getAddressLine(0)?.trim().orEmpty().ifBlank { query }
        _state.update {
            withZone(it.copy(
                lat = point.latitude,
                lng = point.longitude,
                address = addr,
                searchQuery = addr,
                manualAddress = addr,
                house = addressHouse(addr),
                recenterVersion = it.recenterVersion + 1,
            ))
        }
    } else {
        recenter()
        reverseGeocode(_state.value.lat, _state.value.lng)
    }
}
