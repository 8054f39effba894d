/*
 * Immutable record of one payout request holding ids, a status string, amounts, rate and an
 * optional message.
 */
package com.selnenix.vl

data class CourierShiftPayoutRequestDto(
    val payoutId: Int,
    val lineSlotId: Int,
    val status: String,
    val amountRub: Int,
    val crystalsAmount: Int,
    val rateRubPerCrystal: Double,
    val dialogMessage: String?,
)
