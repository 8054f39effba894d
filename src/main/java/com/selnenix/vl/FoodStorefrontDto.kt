/*
 * Holds one storefront's identity, order, open-state, delivery, payment and ETA settings, plus its
 * weekly working hours, as read-only properties.
 */
package com.selnenix.vl

/**
 * Data class, so equality, hashCode and copy use all nineteen constructor properties.
 */
data class FoodStorefrontDto(
    val id: Int,
    val organizationId: Int,
    val pickupPointId: Int?,
    val title: String,
    val description: String?,
    val logoUrl: String?,
    val ordersEnabled: Boolean,
    val isOpen: Boolean,
    val isCurrentlyOpen: Boolean,
    val supportsDelivery: Boolean,
    val supportsPickup: Boolean,
    val availablePaymentMethods: List<String>,
    val sellerPaysDelivery: Boolean,
    val customerDeliveryPricingMode: String,
    val freeDeliveryFromAmount: Int?,
    val pickupPaymentOfflineLimit: Int,
    val minEtaMinutes: Int,
    val maxEtaMinutes: Int,
    val workingHours: List<FoodWorkingHoursDto>
)
