/*
 * Result of one evaluation: confirmed fix, latest observation, reason and acceptance.
 */
package com.selnenix.vl.courier.location

import kotlin.ranges.coerceAtLeast

data class CourierLocationState(
    val quality: LocationQuality = LocationQuality.UNAVAILABLE,
    val confirmed: CourierFix? = null,
    val reason: String = "waiting",
    val observation: CourierFix? = null,
    val accepted: Boolean = false,
    val evaluatedAtMs: Long = 0L,
) {
    /**
     * Null with no confirmed fix; negative ages clamp to zero.
     */
    fun ageMs(now: Long): Long? = confirmed?.let { (now - it.elapsedMs).coerceAtLeast(0L) }
}
