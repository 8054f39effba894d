/*
 * Carries one product's form data as a single immutable value, pairing the owning organization,
 * storefront and category with the product's editable fields, nutrition values and extra image
 * URLs.
 */
package com.selnenix.vl.food_seller.products.form

/**
 * The nullable fields accept null, and callers may omit both pricing fields, which default to
 * "client_price" mode with no net target amount.
 */
data class ProductFormArgs(
    val userId: Int,
    val organizationId: Int,
    val organizationName: String,
    val storefrontId: Int,
    val categoryId: Int,
    val categoryName: String,
    val productId: Int,
    val name: String,
    val description: String,
    val imageUrl: String?,
    val price: Int?,
    val oldPrice: Int?,
    val sortOrder: Int,
    val isActive: Boolean,
    val ingredients: String,
    val calories: Double?,
    val proteins: Double?,
    val fats: Double?,
    val carbs: Double?,
    val extraImages: List<String>,
    val sellerPriceMode: String = "client_price",
    val sellerNetTargetAmount: Int? = null,
)
