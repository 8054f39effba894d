/*
 * Decides whether courier position fixes can be trusted. evaluate validates each fix, cross-checks
 * it against an optional fix from another source, and accepts a first, stale, jumped or disputed
 * position only after it repeats consistently. snapshot and unavailable report the stored state
 * with staleness applied. The candidate run, last-seen time and conflicted source persist between
 * calls, so fixes must arrive in capture order, and a conflict stays open until some fix is
 * accepted.
 */
package com.selnenix.vl.courier.location

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CourierLocationQuality(val policy: LocationQualityPolicy = LocationQualityPolicy()) {
    @Volatile
    private var state: CourierLocationState = CourierLocationState()
    /**
     * Latest fix in the current run of mutually plausible fixes; candidateCount counts the run and
     * candidateSince marks its start.
     */
    private var candidate: CourierFix? = null
    private var candidateCount: Int = 0
    private var candidateSince: Long = 0L
    /**
     * Capture time of the newest validated fix; -1 lets the first fix pass the ordering check.
     */
    private var lastSeen: Long = -1L
    /**
     * While set, acceptance again needs a candidate run, and non-network fixes also need a
     * confirming alternative.
     */
    private var conflictedSource: LocationSource? = null

    /**
     * Marks quality STALE when the confirmed fix is older than staleAfterMs and clears accepted,
     * leaving stored state untouched.
     */
    fun snapshot(now: Long): CourierLocationState {
        val confirmed = state.confirmed
        return state.copy(
            quality = if (confirmed != null && now - confirmed.elapsedMs > policy.staleAfterMs) {
                LocationQuality.STALE
            } else {
                state.quality
            },
            accepted = false,
            evaluatedAtMs = now,
        )
    }

    /**
     * Drops any candidate run and keeps the confirmed fix, reporting UNCERTAIN if one exists and
     * UNAVAILABLE otherwise.
     */
    fun unavailable(now: Long, reason: String): CourierLocationState {
        candidate = null
        candidateCount = 0
        state = snapshot(now).copy(
            quality = if (state.confirmed == null) LocationQuality.UNAVAILABLE else LocationQuality.UNCERTAIN,
            reason = reason,
        )
        return snapshot(now)
    }

    /**
     * Returns null unless both fixes are valid (other under the looser alternative accuracy
     * limit), lie within alternativeWindowMs and conflict.
     */
    fun compareAlternative(fix: CourierFix, other: CourierFix, now: Long): CourierLocationState? {
        if (invalidReason(fix, now) != null || invalidReason(other, now, policy.maxAlternativeAccuracyM) != null ||
            abs(fix.elapsedMs - other.elapsedMs) > policy.alternativeWindowMs || !conflicts(fix, other)
        ) {
            return null
        }
        conflictedSource = fix.source
        return unavailable(now, "source_conflict")
    }

    fun evaluate(fix: CourierFix, now: Long, alternative: CourierFix? = null): CourierLocationState {
        // Keeps the confirmed fix and records this one as the observation; the snapshot may read
        // STALE.
        fun reject(reason: String): CourierLocationState {
            state = state.copy(
                quality = LocationQuality.UNCERTAIN,
                reason = reason,
                observation = fix,
                accepted = false,
            )
            return snapshot(now)
        }

        invalidReason(fix, now)?.let {
            candidate = null
            candidateCount = 0
            return reject(it)
        }
        // Runs after validation, so invalid fixes never advance lastSeen; equal times count as out
        // of order.
        if (fix.elapsedMs <= lastSeen) return reject("out_of_order")
        lastSeen = fix.elapsedMs

        // Counts only an alternative from another source that is valid and captured within
        // alternativeWindowMs of fix.
        val confirming = alternative
            ?.takeIf {
                it.source != fix.source &&
                    invalidReason(it, now, policy.maxAlternativeAccuracyM) == null &&
                    abs(it.elapsedMs - fix.elapsedMs) <= policy.alternativeWindowMs
            }
        if (confirming != null && conflicts(fix, confirming)) {
            conflictedSource = fix.source
            candidate = null
            candidateCount = 0
            return reject("source_conflict")
        }
        val unresolved = conflictedSource != null
        // While a conflict is open, network fixes may still build a run; other sources wait for
        // confirmation.
        if (unresolved && confirming == null && fix.source != LocationSource.NETWORK) {
            return reject("awaiting_source_check")
        }

        val confirmed = state.confirmed
        val stale = confirmed == null || fix.elapsedMs - confirmed.elapsedMs > policy.staleAfterMs
        val jump = confirmed != null && !plausible(confirmed, fix)
        if (stale || jump || unresolved) {
            // A new position must be seen in enough consistent samples over a long enough span before it is trusted.
            val old = candidate
            // The run continues only if fix is reachable from the previous candidate within twice
            // maxAgeMs; otherwise it restarts here.
            candidateCount = if (old != null && plausible(old, fix) && fix.elapsedMs - old.elapsedMs <= policy.maxAgeMs * 2) {
                candidateCount + 1
            } else {
                candidateSince = fix.elapsedMs
                1
            }
            candidate = fix
            val initial = confirmed == null && !unresolved
            val samples = if (initial) 2 else policy.recoverySamples
            val span = fix.elapsedMs - candidateSince
            // A first fix with no open conflict needs two samples over initialSpanMs; otherwise
            // recoverySamples over recoverySpanMs. A jump from a non-stale confirmed fix is never
            // accepted without a confirming alternative.
            if (candidateCount < samples || span < (if (initial) policy.initialSpanMs else policy.recoverySpanMs) ||
                jump && !stale && confirming == null
            ) {
                return reject(if (jump) "jump" else "confirming")
            }
        }

        candidate = null
        candidateCount = 0
        conflictedSource = null
        state = CourierLocationState(
            quality = LocationQuality.RELIABLE,
            confirmed = fix,
            reason = "accepted",
            observation = fix,
            accepted = true,
            evaluatedAtMs = now,
        )
        return state
    }

    /**
     * Returns the first failing check's name, or null; accuracy is required, speed and bearing
     * only checked when present, and capture may lead now by up to one second.
     */
    fun invalidReason(fix: CourierFix, now: Long, maxAccuracyM: Double = policy.maxAccuracyM): String? = when {
        !fix.lat.isFinite() || !fix.lng.isFinite() ||
            fix.lat !in -90.0..90.0 || fix.lng !in -180.0..180.0 -> "coordinates"
        fix.mock -> "mock"
        fix.elapsedMs <= 0L || fix.elapsedMs > now + 1_000 -> "measurement_time"
        now - fix.elapsedMs > policy.maxAgeMs -> "old_measurement"
        fix.accuracyM?.let { !it.isFinite() || it <= 0.0 || it > maxAccuracyM } != false -> "accuracy"
        fix.speedMps?.let { !it.isFinite() || it !in 0.0..policy.maxSpeedMps } == true -> "speed"
        fix.bearingDeg?.let { !it.isFinite() || it !in 0.0..360.0 } == true -> "bearing"
        else -> null
    }

    /**
     * Non-increasing times are never plausible. With jumpSlackM 50, accuracies 10 and 20 and
     * maxSpeedMps 30, a fix 2 s later may lie up to 50 + 10 + 20 + 60 = 140 m away.
     */
    private fun plausible(from: CourierFix, to: CourierFix): Boolean {
        if (to.elapsedMs <= from.elapsedMs) return false
        return distance(from, to) <= policy.jumpSlackM + (from.accuracyM ?: 0.0) + (to.accuracyM ?: 0.0) +
            policy.maxSpeedMps * (to.elapsedMs - from.elapsedMs) / 1_000.0
    }

    /**
     * Like plausible but symmetric and based on sourceConflictM, so argument order does not
     * matter.
     */
    fun conflicts(a: CourierFix, b: CourierFix): Boolean {
        return distance(a, b) > policy.sourceConflictM + (a.accuracyM ?: 0.0) +
            (b.accuracyM ?: 0.0) + policy.maxSpeedMps * abs(a.elapsedMs - b.elapsedMs) / 1_000.0
    }

    companion object {
        // Great-circle (haversine) distance in metres.
        fun distance(a: CourierFix, b: CourierFix): Double {
            val latitude = Math.toRadians(b.lat - a.lat)
            val longitude = Math.toRadians(b.lng - a.lng)
            val value = sin(latitude / 2).pow(2) + cos(Math.toRadians(a.lat)) *
                cos(Math.toRadians(b.lat)) * sin(longitude / 2).pow(2)
            // Clamping keeps rounding from pushing the asin argument out of range; 6,371,000 m is
            // the mean Earth radius.
            return 6_371_000.0 * 2.0 * asin(sqrt(value.coerceIn(0.0, 1.0)))
        }
    }
}
