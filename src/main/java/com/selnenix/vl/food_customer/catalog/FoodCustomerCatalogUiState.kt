/*
 * Models the catalog screen as loading, an error message, or loaded content. Content keeps the
 * storefront, products, bundles, selected category and per-product quantities, and recomputes
 * categories, the filtered product list and cart counts on every read.
 */
package com.selnenix.vl.food_customer.catalog

import com.selnenix.vl.FoodPublicBundleDto
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.FoodStorefrontDto

sealed interface FoodCustomerCatalogUiState {
    data object Loading : FoodCustomerCatalogUiState
    data class Error(val message: String) : FoodCustomerCatalogUiState
    data class Content(
        val storefront: FoodStorefrontDto,
        val products: List<FoodPublicProductDto>,
        val bundles: List<FoodPublicBundleDto>,
        val selectedCategoryId: Int?,
        val quantities: Map<Int, Int>,
        val cartSubtotalAmount: Int,
        val bundleCartItemCount: Int,
        val activeOrdersCount: Int,
        val isRefreshing: Boolean = false,
    ) : FoodCustomerCatalogUiState {
        // Categories taken from the products, named by their first product or a numbered fallback
        val categories: List<Pair<Int, String>>
            get() = products.groupBy { it.categoryId }.map { (id, items) ->
                val name = items.first().categoryName?.ifBlank { null } ?: "Категория #$id"
                id to name
            }.sortedBy { it.second.lowercase() }

        val visibleProducts: List<FoodPublicProductDto>
            get() {
                // A null selection means no filter, so every product is shown.
                val selected = selectedCategoryId ?: return products
                return products.filter { it.categoryId == selected }
            }

        /**
         * Returns the subtotal as supplied; it is not recomputed from quantities or prices.
         */
        val cartTotal: Int get() = cartSubtotalAmount

        /**
         * Quantities {3 to 2, 5 to 1} with bundleCartItemCount 2 give 5 items.
         */
        val cartItemCount: Int get() = quantities.values.sum() + bundleCartItemCount

        /**
         * An open storefront with orders disabled still cannot take orders.
         */
        val canOrderNow: Boolean get() = storefront.ordersEnabled && storefront.isCurrentlyOpen

        fun isStorefrontOpen(): Boolean = storefront.isCurrentlyOpen
    }
}
