/*
 * Holds a food bundle's public data (pricing, option groups and default selections) as an
 * immutable value for kotlinx.serialization.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

/**
 * No property has a default, so a default Json decoder needs every key present, even the nullable
 * ones.
 */
@Serializable
data class FoodPublicBundleDto(
    val id: Int,
    val storefrontId: Int,
    val categoryId: Int?,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    val bundleType: String,
    val pricingMode: String,
    val price: Int?,
    val regularPrice: Int?,
    val priceFrom: Boolean,
    val isSellable: Boolean,
    val groups: List<FoodPublicBundleGroupDto>,
    val defaultSelections: List<FoodBundleSelectionDto>,
)
