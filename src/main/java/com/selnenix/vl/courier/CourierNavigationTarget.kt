/*
 * Holds a destination's coordinates and address and reports whether either can be used for
 * navigation.
 */
package com.selnenix.vl.courier

internal data class CourierNavigationTarget(
    val lat: Double?,
    val lng: Double?,
    val address: String?,
) {
    val hasCoordinates: Boolean
        get() = isValidLatitude(lat) && isValidLongitude(lng)

    /**
     * An address of "null" in any letter case, or "-", counts as missing.
     */
    val hasAddress: Boolean
        get() = !address.isNullOrBlank() &&
            !address.trim().equals("null", ignoreCase = true) &&
            address.trim() != "-"

    val isUsable: Boolean
        get() = hasCoordinates || hasAddress
}
