/*
 * Where the picker opens and which map moves it takes: the start plan from the caller's extras
 * (a confirmed point is restored as it is; an address alone is geocoded; a point alone is reverse
 * geocoded), the coordinate check every picker point passes, and the rule for map-centre reports.
 */
package com.selnenix.vl.addresspicker

import kotlin.math.abs

/** Finite, in range and not the 0,0 placeholder that a missing location gives. */
fun isUsablePickerCoordinate(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 && !(abs(lat) <= 0.0001 && abs(lng) <= 0.0001)

internal fun planPickerStart(
    initialAddress: String,
    initialLat: Double,
    initialLng: Double,
    fallbackAddress: String,
    fallbackLat: Double,
    fallbackLng: Double,
    cropLat: Double,
    cropLng: Double,
): PickerStartPlan {
    val initial = usableAddressText(initialAddress)?.takeIf { it != MAP_POINT_ADDRESS }
    val fallback = usableAddressText(fallbackAddress)?.takeIf { it != MAP_POINT_ADDRESS }
    val initialPoint = isUsablePickerCoordinate(initialLat, initialLng)
    val fallbackPoint = isUsablePickerCoordinate(fallbackLat, fallbackLng)
    // The point to centre on while an address is looked up: the caller's point, else its fallback, else the default.
    val (lat, lng) = when {
        initialPoint -> initialLat to initialLng
        fallbackPoint -> fallbackLat to fallbackLng
        else -> cropLat to cropLng
    }
    return when {
        initial != null && initialPoint -> PickerStartPlan(lat, lng, initial, initial, PickerStartAction.RESTORE)
        initial != null -> PickerStartPlan(lat, lng, initial, initial, PickerStartAction.GEOCODE_INITIAL_ADDRESS)
        initialPoint || fallbackPoint && fallback == null -> PickerStartPlan(lat, lng, "", "", PickerStartAction.REVERSE_FALLBACK_POINT)
        fallback != null -> PickerStartPlan(lat, lng, fallback, fallback, PickerStartAction.GEOCODE_FALLBACK_ADDRESS)
        else -> PickerStartPlan(lat, lng, "", "", PickerStartAction.REVERSE_DEFAULT_POINT)
    }
}

/** Only a move the user made counts, to a usable point at least about 1 m from the current one. */
internal fun shouldAcceptMapCenterChange(userGesture: Boolean, lat: Double, lng: Double, currentLat: Double, currentLng: Double): Boolean =
    userGesture && isUsablePickerCoordinate(lat, lng) && (abs(lat - currentLat) >= 0.00001 || abs(lng - currentLng) >= 0.00001)
