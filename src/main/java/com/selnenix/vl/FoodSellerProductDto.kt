/*
 * Holds one storefront product's catalog, pricing, nutrition and image data as immutable fields.
 */
package com.selnenix.vl

/**
 * The generated copy() is shallow, so copies share the same financePreview object and extraImages
 * list.
 */
data class FoodSellerProductDto(
    val id: Int,
    val storefrontId: Int,
    val categoryId: Int,
    val subcategoryId: Int?,
    val name: String,
    val description: String?,
    val imageUrl: String?,
    val price: Int,
    val oldPrice: Int?,
    val sortOrder: Int,
    val isActive: Boolean,
    val ingredients: String?,
    val calories: Double?,
    val proteins: Double?,
    val fats: Double?,
    val carbs: Double?,
    val sellerPriceMode: String,
    val sellerNetTargetAmount: Int?,
    val financePreview: FoodSellerFinancePreviewDto?,
    val extraImages: List<String>
)
