package com.selnenix.vl.food_seller.deliveries

/**
 * Параметры экрана детали доставки.
 */
data class DeliveryDetailArgs(
    val userId: Int,
    val organizationId: Int,
    val organizationName: String,
    val deliveryId: Int,
    val deliveryPublicCode: String,
    val status: String,
    val sourceType: String,
    val foodOrderId: Int,
    val pickupPointTitle: String?,
    val pickupPointAddress: String?,
    val serviceCityTimezone: String?,
    val deliveryAddress: String?,
    val scheduledFor: String?,
    val deliveryDeadlineAt: String?,
    val payerName: String?,
    val recipientName: String?,
    val recipientPhone: String?,
    val courierName: String?,
    val courierPhone: String?,
    val courierType: String?,
    val courierBicycleModel: String?,
    val courierCarBrand: String?,
    val courierCarModel: String?,
    val courierCarPlate: String?,
    val customerComment: String?,
    val chargedTokens: Int,
    val estimatedTokens: Int?,
    val createdAt: String?,
    val updatedAt: String?,
    val customerPaymentMethod: String?,
    val customerPaymentActualMethod: String?,
    val customerPaymentStatus: String?,
    val customerPaymentAmountKopecks: Int,
    val customerPaymentComment: String?,
    val shareLinkSent: Boolean = false,
    val shareLinkOpenedAt: String? = null,
    val containsEnergyDrinks18Plus: Boolean = false
)
