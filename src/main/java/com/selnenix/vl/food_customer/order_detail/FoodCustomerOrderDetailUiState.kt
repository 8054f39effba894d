/*
 * Models the order detail screen as exactly one of three states: loading, loaded order content, or
 * an error carrying a message.
 */
package com.selnenix.vl.food_customer.order_detail

import com.selnenix.vl.FoodCustomerOrderDto

sealed interface FoodCustomerOrderDetailUiState {
    data object Loading : FoodCustomerOrderDetailUiState

    /**
     * Both flags default to false and statusMessage to null, so a new Content starts with no
     * refresh, no cancellation and no message shown.
     */
    data class Content(
        val order: FoodCustomerOrderDto,
        val isRefreshing: Boolean = false,
        val isCancelling: Boolean = false,
        val statusMessage: String? = null,
    ) : FoodCustomerOrderDetailUiState

    data class Error(
        val message: String,
    ) : FoodCustomerOrderDetailUiState
}
