/*
 * Describes one selectable storefront with its organization, title, and open and active flags.
 */
package com.selnenix.vl

data class FoodSellerHomeStorefrontChoiceDto(
    val organizationId: Int,
    val organizationName: String,
    val storefrontId: Int,
    val storefrontTitle: String,
    val isOpen: Boolean,
    val isActive: Boolean
)
