/*
 * Holds the product detail screen's state: fixed product fields plus the chosen quantity, option
 * selection, its validation and loaded additions, with derived values for the gallery, nutrition,
 * discount and ordering.
 */
package com.selnenix.vl.food_customer.product_detail

import com.selnenix.vl.FoodProductConfigurator
import com.selnenix.vl.FoodProductSelection
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.FoodSelectionValidation

data class FoodCustomerProductDetailUiState(
    val productId: Int,
    val product: FoodPublicProductDto,
    val storefrontId: Int,
    val storefrontTitle: String,
    val userId: Int,
    val productCategoryId: Int,
    val name: String,
    val description: String,
    val imageUrl: String,
    val extraImages: List<String>,
    val price: Int,
    val oldPrice: Int,
    val ingredients: String,
    val calories: Double,
    val proteins: Double,
    val fats: Double,
    val carbs: Double,
    val isStorefrontOpen: Boolean,
    val selectedQty: Int = 1,
    val selection: FoodProductSelection = FoodProductSelection(),
    val selectionValidation: FoodSelectionValidation = FoodSelectionValidation(true),
    val additions: List<FoodPublicProductDto> = emptyList(),
    val additionsLoading: Boolean = false,
    val isIngredientsExpanded: Boolean = false
) {
    val allImages: List<String>
        get() = buildList {
            // The main image comes first and blank entries are dropped, so a blank main image plus
            // ["a", ""] gives ["a"].
            if (imageUrl.isNotBlank()) add(imageUrl)
            addAll(extraImages.filter { it.isNotBlank() })
        }

    /**
     * Negative values mean absent, so zero or more in any single field shows nutrition.
     */
    val hasNutrition: Boolean
        get() = calories >= 0 || proteins >= 0 || fats >= 0 || carbs >= 0

    val hasIngredients: Boolean
        get() = ingredients.isNotBlank()

    /**
     * A discount needs a positive oldPrice above price; oldPrice 500 and price 400 give savings
     * 100.
     */
    val hasDiscount: Boolean
        get() = oldPrice > 0 && oldPrice - price > 0

    val savings: Int
        get() = if (hasDiscount) oldPrice - price else 0

    /**
     * Recomputed from the current selection, not multiplied by selectedQty.
     */
    val currentUnitPrice: Int
        get() = FoodProductConfigurator.unitPrice(product, selection)

    val canOrder: Boolean
        get() = isStorefrontOpen && product.isSellable
}
