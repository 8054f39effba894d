/*
 * Represents the customer orders screen as exactly one of three states: loading, a loaded list of
 * order summaries, or an error message.
 */
package com.selnenix.vl.food_customer.orders

import com.selnenix.vl.FoodCustomerOrderSummaryDto

sealed interface FoodCustomerOrdersUiState {
    data object Loading : FoodCustomerOrdersUiState

    /**
     * Since the interface is sealed, a `when` over these three states can be exhaustive.
     */
    data class Content(
        val orders: List<FoodCustomerOrderSummaryDto>,
        val isRefreshing: Boolean = false
    ) : FoodCustomerOrdersUiState

    data class Error(val message: String) : FoodCustomerOrdersUiState
}
