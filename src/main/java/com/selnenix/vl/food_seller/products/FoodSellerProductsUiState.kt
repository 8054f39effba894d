/*
 * Models the products screen as loading, failed with a message, or loaded content. Content carries
 * the category groups, storefront title, counts, bundles, an optional finance rule and the query,
 * plus a saving flag and an open sheet, which default to false and none.
 */
package com.selnenix.vl.food_seller.products

import com.selnenix.vl.FoodSellerBundleSummaryDto
import com.selnenix.vl.FoodSellerFinanceRuleDto

internal sealed interface FoodSellerProductsUiState {
    data object Loading : FoodSellerProductsUiState
    data class Error(val message: String) : FoodSellerProductsUiState
    data class Content(
        val categories: List<CategoryUi>,
        val storefrontTitle: String,
        val totalCategories: Int,
        val totalProducts: Int,
        val bundles: List<FoodSellerBundleSummaryDto>,
        val financeRule: FoodSellerFinanceRuleDto?,
        val query: String,
        val isSaving: Boolean = false,
        val sheet: CategorySheet? = null,
    ) : FoodSellerProductsUiState
}
