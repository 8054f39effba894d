/*
 * Holds one seller finance rule as immutable values: commission and acquiring rates and amounts,
 * rounding modes, a default seller price mode, and an optional id.
 */
package com.selnenix.vl

data class FoodSellerFinanceRuleDto(
    val id: Int?,
    val scopeType: String,
    val title: String,
    val commissionPercentBps: Int,
    val commissionFixedAmount: Int,
    val commissionMinAmount: Int,
    val acquiringPercentBps: Int,
    val acquiringFixedAmount: Int,
    val roundingMode: String,
    val reversePriceRoundingMode: String,
    val sellerPriceModeDefault: String
)
