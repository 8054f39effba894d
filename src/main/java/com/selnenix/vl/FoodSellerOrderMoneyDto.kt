/*
 * An order's money breakdown across customer, seller, delivery and platform as non-null Ints; only
 * deliveryPayerSource may be null.
 */
package com.selnenix.vl

data class FoodSellerOrderMoneyDto(
    val foodCustomerAmount: Int,
    val customerDeliveryAmount: Int,
    val sellerDeliveryAmount: Int,
    val platformDeliverySubsidyAmount: Int,
    val customerTotalAmount: Int,
    val deliveryPayerSource: String?,
    val platformCommissionAmount: Int,
    val acquiringAmount: Int,
    val sellerPayoutAmount: Int
)
