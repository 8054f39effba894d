/*
 * Holds one location fix with optional accuracy, speed, bearing and battery readings.
 */
package com.selnenix.vl.errands

data class ErrandLocationPayload(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val batteryPercent: Int?,
    val recordedAt: String,
)
