/*
 * Holds the state of a courier's pickup wait: the free window, paid minutes priced in tokens per
 * minute, the tokens charged, and how arrival was confirmed.
 */
package com.selnenix.vl

/**
 * Timestamps are nullable strings, and the last four fields default to null, so callers may leave
 * them out.
 */
data class CourierPickupWaitingDto(
    val active: Boolean,
    val startedAt: String?,
    val freeUntil: String?,
    val finishedAt: String?,
    val freeMinutes: Int?,
    val paidEnabled: Boolean,
    val paidTokensPerMinute: Int,
    val paidMinutes: Int,
    val chargedTokens: Int,
    val chargedAt: String?,
    val confirmationMethod: String?,
    val arrivalDistanceM: Double?,
    val locationSuspicious: Boolean,
    val scheduledAt: String? = null,
    val actualSeconds: Int? = null,
    val beforePlannedSeconds: Int? = null,
    val afterPlannedSeconds: Int? = null,
)
