package com.selnenix.vl.addresspicker

/**
 * The picker point that saved address fields stand for, to reopen the picker on it: null when the
 * text is no usable address, the coordinates are no real point (missing, NaN or 0,0), or the
 * address was edited after its coordinates were set, so the two no longer describe one place.
 */
fun confirmedPickerPoint(address: String, lat: Double?, lng: Double?, addressEditedAfterCoordinates: Boolean): ConfirmedPickerPoint? {
    val text = usableAddressText(address) ?: return null
    if (addressEditedAfterCoordinates || lat == null || lng == null || !isUsablePickerCoordinate(lat, lng)) return null
    return ConfirmedPickerPoint(text, lat, lng)
}
