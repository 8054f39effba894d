/*
 * Carries one customer food order as a flat value for summary views, covering storefront, status,
 * totals, payment, delivery, scheduling and chat activity.
 */
package com.selnenix.vl

/**
 * As a data class it gets value equality and copy(). Only deliveryToDoor (false) and
 * doorDeliverySurchargeAmount (0) have defaults, so callers may omit them; every nullable field
 * has to be passed explicitly.
 */
data class FoodCustomerOrderSummaryDto(
    val id: Int,
    val publicCode: String,
    val storefrontId: Int,
    val storefrontTitle: String?,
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
    val deliveryToDoor: Boolean = false,
    val doorDeliverySurchargeAmount: Int = 0,
    val createdAt: String?
)
