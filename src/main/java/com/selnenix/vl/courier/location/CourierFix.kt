/*
 * One immutable location reading: coordinates, two timestamps, source, mock flag, and optional
 * accuracy, speed and bearing.
 */
package com.selnenix.vl.courier.location

data class CourierFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val elapsedMs: Long,
    val recordedAtMs: Long,
    val source: LocationSource,
    val speedMps: Double? = null,
    val bearingDeg: Double? = null,
    val mock: Boolean = false
)
