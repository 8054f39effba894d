/*
 * Holds one seller storefront: its owner organization, title, active and open flags, an ETA minute
 * range, courier-wait settings that default to off or null, and its working-hours entries.
 */
package com.selnenix.vl

data class FoodSellerStorefrontDto(
    val id: Int,
    val organizationId: Int,
    val title: String,
    val description: String?,
    val isActive: Boolean,
    val isOpen: Boolean,
    val minEtaMinutes: Int,
    val maxEtaMinutes: Int,
    /** Бесплатные минуты ожидания курьера. */
    val courierWaitFreeMinutes: Int? = null,
    val courierWaitPaidEnabled: Boolean = false,
    val courierWaitPaidTokensPerMinute: Int? = null,
    /** QR прибытия курьера. */
    val courierWaitArrivalQrEnabled: Boolean = false,
    val courierWaitArrivalQrRotatedAt: String? = null,
    val workingHours: List<FoodWorkingHoursDto>,
)
