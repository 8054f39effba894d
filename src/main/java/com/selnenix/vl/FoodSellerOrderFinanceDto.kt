/*
 * An order's finance amounts as non-null Ints; the rule, timestamp and version may be null.
 */
package com.selnenix.vl

data class FoodSellerOrderFinanceDto(
    val ruleId: Int?,
    val financeBaseAmount: Int,
    val commissionAmount: Int,
    val acquiringAmount: Int,
    val sellerPayoutAmount: Int,
    val calculatedAt: String?,
    val financeVersion: String?
)
