/*
 * Holds one customer food order as plain values: identifiers, status, totals, payment and delivery
 * details, a chat summary, its item lines and an optional coupon.
 */
package com.selnenix.vl

/**
 * Timestamps stay raw strings and many fields are nullable. Only deliveryToDoor (false),
 * doorDeliverySurchargeAmount (0) and coupon (null) have defaults, so only they may be left out
 * when constructing.
 */
data class FoodCustomerOrderDto(
    val id: Int,
    val publicCode: String,
    val storefrontId: Int,
    val organizationId: Int,
    val customerUserId: Int,
    val status: String,
    val itemsCount: Int,
    val totalAmount: Int,
    val money: FoodCustomerOrderMoneyDto?,
    val paymentMethod: String?,
    val paymentStatus: String?,
    val deliveryPayerSource: String?,
    val fulfillmentMethod: String?,
    val deliveryZoneId: Int?,
    val deliveryZoneTitle: String?,
    val deliveryAddress: String?,
    val serviceCityTimezone: String?,
    val scheduledFor: String?,
    val customerDueAt: String?,
    val customerDueAtSource: String?,
    val deliveryStatus: String?,
    val courierRequestId: Int?,
    val chatUnreadCount: Int,
    val chatLastMessageAt: String?,
    val chatLastMessagePreview: String?,
    val comment: String?,
    val deliveryToDoor: Boolean = false,
    val doorDeliverySurchargeAmount: Int = 0,
    val createdAt: String?,
    val items: List<FoodCustomerOrderItemDto>,
    val coupon: FoodOrderCouponDto? = null
)
