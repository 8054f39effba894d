/*
 * Holds the home storefront banner state: visibility with an optional reason, storefront identity,
 * open and active flags, and order and courier-call counts.
 */
package com.selnenix.vl

data class FoodSellerHomeStorefrontBannerDto(
    val visibility: String,
    val reason: String?,
    val organizationId: Int?,
    val storefrontId: Int?,
    val storefrontTitle: String?,
    val isOpen: Boolean,
    val isActive: Boolean,
    val newCount: Int,
    val preparingCount: Int,
    val deliveryCount: Int,
    val freeCourierCallsCount: Int
)
