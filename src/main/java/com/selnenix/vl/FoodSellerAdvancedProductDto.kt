/*
 * Carries a product's base and display prices, advanced flag and configuration.
 */
package com.selnenix.vl

data class FoodSellerAdvancedProductDto(
    val basePrice: Int,
    val displayPrice: Int,
    val isAdvanced: Boolean,
    val configuration: FoodAdvancedConfigurationDto
)
