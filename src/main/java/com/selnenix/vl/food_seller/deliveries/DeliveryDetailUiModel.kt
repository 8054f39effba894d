/*
 * Carries one delivery's detail view as read-only properties: text already formatted as strings,
 * nullable strings for optional details, and boolean flags such as canChat or
 * canConfirmCashReceived for actions.
 */
package com.selnenix.vl.food_seller.deliveries

/**
 * As a data class, two models are equal only when every property matches, and copy() can change
 * single fields; callers that omit containsEnergyDrinks18Plus get false.
 */
data class DeliveryDetailUiModel(
    val deliveryId: Int,
    val deliveryPublicCode: String,
    val orgName: String,
    val storefrontTitle: String,
    val statusLabel: String,
    val statusKind: DeliveryStatusKind,
    val sourceLabel: String,
    val primaryTime: String,
    val metaText: String,
    val courier: CourierUi,
    val pickupValue: String,
    val destinationValue: String,
    val recipientName: String?,
    val payerValue: String?,
    val tokensValue: String,
    val scheduleValue: String,
    val deadlineValue: String,
    val comment: String?,
    val customerPhone: String?,
    val courierPhone: String?,
    val canChat: Boolean,
    val canUpdateSchedule: Boolean,
    val canOpenOrder: Boolean,
    val foodOrderId: Int,
    val showMap: Boolean,
    val customerPaymentMethodLabel: String?,
    val customerPaymentStatusLabel: String?,
    val customerPaymentAmountLabel: String?,
    val customerPaymentComment: String?,
    val canConfirmCashReceived: Boolean,
    val canShareLink: Boolean,
    val shareLinkStatus: String?,
    val containsEnergyDrinks18Plus: Boolean = false,
)
