/*
 * Splits a courier's reward into initial and adjustment tokens, with an optional accrual time.
 */
package com.selnenix.vl

data class CourierRewardBreakdownDto(
    val initialTokens: Int,
    val adjustmentTokens: Int,
    val accruedAt: String?,
)
