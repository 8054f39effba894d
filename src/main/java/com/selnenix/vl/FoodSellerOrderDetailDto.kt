/*
 * Holds the full seller-side view of a single food order as a plain immutable value: identity and
 * customer data, status, fulfillment and delivery, payment, timing, chat activity and totals, plus
 * nested item, event, money and finance records.
 */
package com.selnenix.vl

/**
 * All times stay as nullable strings, so callers must parse them. Items and events are always
 * non-null lists, while money and finance may be absent.
 */
data class FoodSellerOrderDetailDto(
    val id: Int,
    val publicCode: String,
    val storefrontId: Int,
    val organizationId: Int,
    val customerUserId: Int,
    val customerName: String?,
    val customerPhone: String?,
    val customerAvatarUrl: String?,
    val status: String,
    val customerComment: String?,
    val sellerComment: String?,
    val fulfillmentMethod: String?,
    val deliveryZoneId: Int?,
    val deliveryZoneTitle: String?,
    val deliveryAddress: String?,
    val deliveryAddressShort: String?,
    val serviceCityTimezone: String?,
    val scheduledFor: String?,
    val customerDueAt: String?,
    val customerDueAtSource: String?,
    val deliveryStatus: String?,
    val courierRequestId: Int?,
    val payerSource: String?,
    val payerOrganizationId: Int?,
    val payerOrganizationName: String?,
    val paymentMethod: String?,
    val paymentStatus: String?,
    val readyAt: String?,
    val totalAmount: Int,
    val itemsCount: Int,
    val chatUnreadCount: Int,
    val chatLastMessageAt: String?,
    val chatLastMessagePreview: String?,
    val createdAt: String?,
    val items: List<FoodSellerOrderItemDto>,
    val events: List<FoodSellerOrderEventDto>,
    val money: FoodSellerOrderMoneyDto?,
    val finance: FoodSellerOrderFinanceDto?
)
