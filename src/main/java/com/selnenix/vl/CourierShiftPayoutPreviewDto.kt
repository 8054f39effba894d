/*
 * Immutable payout preview with an allowed flag, a nullable reason, crystal and Rub amounts, rate
 * and optional texts.
 */
package com.selnenix.vl

data class CourierShiftPayoutPreviewDto(
    val canRequestPayout: Boolean,
    val unavailableReason: String?,
    val crystalsAmount: Int,
    val amountRub: Int,
    val rateRubPerCrystal: Double,
    val rateLabel: String?,
    val dialogMessage: String?,
)
