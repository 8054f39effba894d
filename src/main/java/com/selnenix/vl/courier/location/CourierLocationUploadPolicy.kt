/*
 * A recording time is fresh when positive and 0 to 90 s, inclusive, before now.
 */
package com.selnenix.vl.courier.location

object CourierLocationUploadPolicy {
    const val MAX_AGE_MS: Long = 90_000L

    fun isFresh(recordedAtMs: Long, nowMs: Long): Boolean = recordedAtMs > 0L &&
        nowMs - recordedAtMs in 0..MAX_AGE_MS
}
