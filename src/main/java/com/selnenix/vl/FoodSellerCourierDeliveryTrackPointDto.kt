/*
 * An immutable recorded coordinate with an optional time as text, an accuracy and a speed.
 */
package com.selnenix.vl

data class FoodSellerCourierDeliveryTrackPointDto(
    val lat: Double,
    val lng: Double,
    val recordedAt: String?,
    val accuracyM: Double?,
    val speedMps: Double?,
)
