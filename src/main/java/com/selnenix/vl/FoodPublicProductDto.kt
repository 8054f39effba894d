/*
 * Holds one food product's public data for kotlinx serialization: category, pricing, nutrition,
 * images, availability, and an optional promotion or advanced configuration, with defaults so that
 * input may leave many fields out.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

/**
 * When regularPrice or displayPrice is missing from the input, it takes the decoded price, so a
 * payload with price 250 and neither field yields 250 for both.
 */
@Serializable
data class FoodPublicProductDto(
    val id: Int,
    val categoryId: Int,
    val categoryName: String?,
    val subcategoryId: Int?,
    val subcategoryName: String?,
    val name: String,
    val description: String?,
    val imageUrl: String?,
    val price: Int,
    val regularPrice: Int = price,
    val oldPrice: Int?,
    val promotion: FoodPromotionDto? = null,
    val ingredients: String?,
    val calories: Double?,
    val proteins: Double?,
    val fats: Double?,
    val carbs: Double?,
    val extraImages: List<String>,
    val displayPrice: Int = price,
    val priceFrom: Boolean = false,
    val availabilityStatus: String = "available",
    val isAvailable: Boolean = true,
    val isSellable: Boolean = true,
    val unavailableUntil: String? = null,
    val isAdvanced: Boolean = false,
    val advancedConfiguration: FoodAdvancedConfigurationDto? = null,
)
