/*
 * Coupon quote carrying its discount plus eligible, goods and final totals.
 */
package com.selnenix.vl

data class FoodCouponQuoteDto(
    val code: String,
    val name: String,
    val discountAmount: Int,
    val eligibleSubtotal: Int,
    val goodsSubtotal: Int,
    val finalGoodsTotal: Int,
)
