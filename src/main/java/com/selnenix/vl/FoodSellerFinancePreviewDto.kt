/*
 * Carries one finance preview: an optional rule, a mode, and integer price and payout amounts.
 */
package com.selnenix.vl

data class FoodSellerFinancePreviewDto(
    val rule: FoodSellerFinanceRuleDto?,
    val mode: String,
    val clientPrice: Int,
    val sellerNetTargetAmount: Int?,
    val financeBaseAmount: Int,
    val commissionAmount: Int,
    val acquiringAmount: Int,
    val sellerPayoutAmount: Int
)
