/*
 * Integer food and delivery amounts for an order; only doorDeliverySurchargeAmount has a default,
 * zero.
 */
package com.selnenix.vl

data class FoodCustomerOrderMoneyDto(
    val foodSubtotalAmount: Int,
    val foodDiscountAmount: Int,
    val foodCustomerAmount: Int,
    val deliveryFeeAmount: Int,
    val doorDeliverySurchargeAmount: Int = 0,
    val customerDeliveryAmount: Int,
    val customerTotalAmount: Int
)
