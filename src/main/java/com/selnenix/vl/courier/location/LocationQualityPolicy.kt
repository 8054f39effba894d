/*
 * Bundles thresholds with defaults; copy() gives variants. Units follow the suffixes: Ms is
 * milliseconds, M is metres, Mps is metres per second.
 */
package com.selnenix.vl.courier.location

data class LocationQualityPolicy(
    val maxAgeMs: Long = 30_000L,
    val staleAfterMs: Long = 90_000L,
    val maxAccuracyM: Double = 100.0,
    val maxSpeedMps: Double = 60.0,
    val maxAlternativeAccuracyM: Double = 1_000.0,
    val jumpSlackM: Double = 100.0,
    val sourceConflictM: Double = 350.0,
    val alternativeWindowMs: Long = 20_000L,
    val recoverySamples: Int = 3,
    val recoverySpanMs: Long = 20_000L,
    val initialSpanMs: Long = 5_000L,
)
