/*
 * Holds a delivery address text with optional map coordinates.
 */
package com.selnenix.vl.courier.create

data class ExternalDeliveryAddress(
    val text: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
) {
    /**
     * True only with nonblank text and both coordinates finite, latitude within -90..90 and
     * longitude within -180..180, so NaN or infinity fails.
     */
    val isConfirmed: Boolean
        get() = text.isNotBlank() && lat != null && lng != null &&
            lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0
}
