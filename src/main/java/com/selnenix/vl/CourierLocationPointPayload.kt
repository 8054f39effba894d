/*
 * Carries one courier position fix; sensor fields may be null and source defaults to android.
 */
package com.selnenix.vl

data class CourierLocationPointPayload(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val batteryPercent: Int?,
    val recordedAt: String,
    val source: String = "android",
)
