/*
 * News screen states: loading, items with unread count and refresh flag, or an error message.
 */
package com.selnenix.vl.food_seller.news

import com.selnenix.vl.FoodSellerNewsItemDto

sealed interface SellerNewsUiState {
    data object Loading : SellerNewsUiState
    data class Content(val items: List<FoodSellerNewsItemDto>, val unread: Int, val isRefreshing: Boolean = false) : SellerNewsUiState
    data class Error(val message: String) : SellerNewsUiState
}
