/*
 * Pairs a storefront's numeric id with its title, for the storefronts list in seller settings.
 */
package com.selnenix.vl

data class FoodSellerSettingsStorefrontDto(
    val id: Int,
    val title: String,
)
