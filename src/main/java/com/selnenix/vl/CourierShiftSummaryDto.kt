/*
 * Immutable reward-token sums and shift counts, each given as a total and for unpaid, paid and
 * on-review states.
 */
package com.selnenix.vl

data class CourierShiftSummaryDto(
    val totalRewardTokens: Int,
    val unpaidRewardTokens: Int,
    val paidRewardTokens: Int,
    val onReviewRewardTokens: Int,
    val shiftsCount: Int,
    val unpaidShiftsCount: Int,
    val paidShiftsCount: Int,
    val onReviewShiftsCount: Int,
)
