/*
 * Coupon code with an optional name and its discount amount.
 */
package com.selnenix.vl

data class FoodOrderCouponDto(
    val code: String,
    val name: String?,
    val discountAmount: Int,
)
