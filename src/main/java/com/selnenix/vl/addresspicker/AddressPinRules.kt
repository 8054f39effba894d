package com.selnenix.vl.addresspicker

/**
 * Состояние пина по результату геокода: нужна ли ручная точка, нужна ли
 * проверка точки (`near_house`) и какая подсказка показывается.
 */
internal fun pickerPinState(result: AddressResolveResultDto): PickerPinState {
    val hasPin = result.lat != null && result.lng != null
    // Only an explicit false counts as unverified; a null houseVerified does not.
    val isUnverifiedHouse = result.houseVerified == false
    val usable = hasPin && !isUnverifiedHouse && !result.requiresManualPin &&
        (result.precision == "exact" || result.precision == "near_house")
    val nearHouse = usable && result.precision == "near_house"
    // The first match wins, so an unverified house outranks a missing pin. The note is null only
    // for a usable exact pin.
    val pinNote = when {
        isUnverifiedHouse -> PickerPinNote.UNVERIFIED_HOUSE
        !hasPin -> PickerPinNote.MANUAL
        nearHouse -> PickerPinNote.NEAR_HOUSE
        !usable -> PickerPinNote.APPROXIMATE
        else -> null
    }
    return PickerPinState(pinRequired = !usable, needsCheck = nearHouse, note = pinNote)
}
