/*
 * Immutable snapshot of one courier shift: timing, offer and job counts, reward tokens, and payout
 * state with an optional preview.
 */
package com.selnenix.vl

data class CourierShiftDto(
    val id: Int,
    val courierUserId: Int,
    val startedAt: String?,
    val endedAt: String?,
    val durationSec: Int?,
    val isActive: Boolean,
    val closeReason: String?,
    val payoutStatus: String,
    val payoutBadge: String?,
    val payoutFinancePayoutId: Int?,
    val offersReceived: Int,
    val offersAccepted: Int,
    val offersDeclined: Int,
    val jobsCompleted: Int,
    val jobsCanceled: Int,
    val jobsInProgressOnClose: Int,
    val shiftRewardTokens: Int,
    val canRequestPayout: Boolean,
    val payoutUnavailableReason: String?,
    val payoutPreview: CourierShiftPayoutPreviewDto?,
    val createdAt: String?,
    val updatedAt: String?,
)
