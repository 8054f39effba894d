package com.selnenix.vl.food_seller.orders

/**
 * Данные карточки заказа, заранее подготовленные для отображения.
 */
data class OrderCardUi(
    val id: Int,
    val publicCode: String,
    val title: String,
    val statusKey: String,
    val statusLabel: String,
    val paymentLabel: String,
    val paymentStatusKey: String,
    val customerName: String,
    val avatarUrl: String?,
    val initials: String,
    val phone: String?,
    val dueText: String,
    val dueShort: String?,
    val dueBadge: String?,
    val dueSeverity: DueSeverity,
    val methodLabel: String,
    val isDelivery: Boolean,
    val metaText: String,
    val addressText: String?,
    val deliveryStatusText: String?,
    val courierText: String?,
    val payerText: String?,
    val zoneText: String?,
    val readyText: String?,
    val createdText: String,
    val chatUnread: Int,
    val quickAction: OrderQuickActionUi?,
    val isActive: Boolean,
)
