/*
 * Immutable value bundling a food seller's contact details, organization, role, storefront list,
 * display preferences and seven notification flags.
 */
package com.selnenix.vl

/**
 * Equality and copy cover every field; phone, email and preferredStorefrontId are the only
 * nullable ones.
 */
data class FoodSellerSettingsDto(
    val displayName: String,
    val phone: String?,
    val email: String?,
    val phoneVerified: Boolean,
    val organizationName: String,
    val role: String,
    val storefronts: List<FoodSellerSettingsStorefrontDto>,
    val preferredStorefrontId: Int?,
    val density: String,
    val defaultLanding: String,
    val notifyOrderNew: Boolean,
    val notifyOrderStatusChanged: Boolean,
    val notifyOrderCancelled: Boolean,
    val notifyOrderChatMessage: Boolean,
    val notifyOrderDeliveryFailed: Boolean,
    val notifyProductStopList: Boolean,
    val notifyAccessChanged: Boolean,
)
