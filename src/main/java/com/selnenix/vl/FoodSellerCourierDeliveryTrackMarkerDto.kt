/*
 * An immutable map marker with a label, coordinates and an optional event time as text.
 */
package com.selnenix.vl

data class FoodSellerCourierDeliveryTrackMarkerDto(
    val label: String,
    val lat: Double,
    val lng: Double,
    val eventAt: String?,
)
