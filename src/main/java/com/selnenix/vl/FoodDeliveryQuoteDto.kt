/*
 * Holds a delivery price quote: the goods amount, delivery fees split between customer and seller,
 * the door-delivery surcharge, and progress toward free delivery. Several flags and amounts
 * default to false or zero.
 */
package com.selnenix.vl

data class FoodDeliveryQuoteDto(
    val goodsAmount: Int,
    val deliveryZoneId: Int?,
    val deliveryAvailable: Boolean = true,
    val deliveryBaseAmount: Int = 0,
    val deliveryFeeAmount: Int,
    val doorDeliveryAvailable: Boolean = false,
    val doorDeliverySelected: Boolean = false,
    val doorDeliverySurchargeAmount: Int = 0,
    val customerDeliveryAmount: Int,
    val sellerDeliveryAmount: Int,
    val customerTotalAmount: Int,
    val customerDeliveryPricingMode: String,
    val freeDeliveryFromAmount: Int?,
    val qualifiesForFreeDelivery: Boolean,
    val remainingForFreeDelivery: Int,
    val deliveryPayerSource: String,
)
