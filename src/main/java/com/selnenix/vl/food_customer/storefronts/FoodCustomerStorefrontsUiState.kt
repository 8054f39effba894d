/*
 * Screen state is Loading, Error with a message, or Content holding storefronts and a refreshing
 * flag.
 */
package com.selnenix.vl.food_customer.storefronts

import com.selnenix.vl.FoodStorefrontDto

sealed interface FoodCustomerStorefrontsUiState {
    data object Loading : FoodCustomerStorefrontsUiState
    data class Error(val message: String) : FoodCustomerStorefrontsUiState
    data class Content(val storefronts: List<FoodStorefrontDto>, val isRefreshing: Boolean = false) : FoodCustomerStorefrontsUiState
}
