/*
 * Turns a picked search suggestion into picker state. It resolves the suggestion through
 * resolveSuggestionResult and drops the outcome if resolveVersion has moved on. A failed or
 * unavailable result keeps the typed text and asks for a manual pin. Otherwise it writes the
 * resolved address, coordinates, house and pin note into _state. When coordinates are known, it
 * also updates lastReverseLat, lastReverseLng and reverseVersion.
 */
package com.selnenix.vl.addresspicker

import android.app.Application
import com.selnenix.vl.R
import kotlinx.coroutines.flow.update

internal suspend fun AddressMapPickerViewModel.applySuggestion(version: Int, item: AddressSuggestionDto) {
    val resolved = resolveSuggestionResult(item)
    // If resolveVersion differs from the version captured for this call, the result is stale and
    // is discarded without touching state.
    if (version != resolveVersion) return
    val app = getApplication<Application>()
    val dto = resolved
    // Both a null result (the request failed or gave nothing) and available being false or null
    // take this branch.
    if (dto?.available != true) {
        _state.update {
            it.copy(
                address = item.value,
                isSearching = false,
                pinRequired = true,
                pinNeedsCheck = false,
                pinNote = app.getString(R.string.address_map_picker_pin_manual),
            )
        }
        return
    }
    // A null or blank resolved address falls back to the suggestion's own value.
    val resolvedAddress = dto.address?.toString()?.takeIf { it.isNotBlank() } ?: item.value
    val lat = dto.lat
    val lng = dto.lng
    val pinState = pickerPinState(dto)
    // A choice is prefilled only when no pin is required, both coordinates exist and a house can
    // be parsed from the address.
    val canFillFromSearch = !pinState.pinRequired && lat != null && lng != null && addressHouse(resolvedAddress).isNotBlank()
    // The 0.0 fallbacks never reach state, because takeIf yields null unless both coordinates are
    // non-null. A null houseVerified counts as verified.
    val point = ConfirmedPickerPoint(
        address = resolvedAddress,
        lat = lat ?: 0.0,
        lng = lng ?: 0.0,
        source = "dadata",
        precision = dto.precision,
        confirmedByUser = false,
        verifiedByProvider = dto.houseVerified != false,
    ).takeIf { canFillFromSearch }
    if (lat != null && lng != null) {
        lastReverseLat = lat
        lastReverseLng = lng
        // Invalidates reverse geocode results still in flight.
        reverseVersion++
    }
    _state.update {
        var next = it
        if (lat != null && lng != null) {
            // The position and recenterVersion change only when both coordinates are present.
            // Otherwise the previous map point stays.
            next = next.copy(lat = lat, lng = lng, recenterVersion = next.recenterVersion + 1)
        }
        withZone(next.copy(
            address = resolvedAddress,
            searchQuery = resolvedAddress,
            isSearching = false,
            manualAddress = resolvedAddress,
            house = addressHouse(resolvedAddress),
            addressChoice = point,
            pinRequired = pinState.pinRequired,
            pinNeedsCheck = pinState.needsCheck,
            pinNote = pinState.note?.let { note ->
                when (note) {
                    // A null note clears pinNote. Each of the four notes maps to its own string.
                    PickerPinNote.UNVERIFIED_HOUSE -> app.getString(R.string.address_map_picker_pin_unverified_house)
                    PickerPinNote.MANUAL -> app.getString(R.string.address_map_picker_pin_manual)
                    PickerPinNote.NEAR_HOUSE -> app.getString(R.string.address_map_picker_pin_near_house)
                    PickerPinNote.APPROXIMATE -> app.getString(R.string.address_map_picker_pin_approximate)
                }
            },
        ))
    }
}
