/*
 * Describes the deliveries screen as loading, as an error message, or as content with the filtered
 * items, storefront title, total count and a refresh flag.
 */
package com.selnenix.vl.food_seller.deliveries

sealed interface FoodSellerDeliveriesUiState {
    data object Loading : FoodSellerDeliveriesUiState
    data class Content(
        val items: List<DeliveryItemUi>,
        val storefrontTitle: String,
        val filter: DeliveryFilter,
        val totalCount: Int,
        val isRefreshing: Boolean = false,
    ) : FoodSellerDeliveriesUiState
    data class Error(val message: String) : FoodSellerDeliveriesUiState
}
