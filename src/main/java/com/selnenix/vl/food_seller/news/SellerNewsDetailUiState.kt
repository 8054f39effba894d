/*
 * Models the three states the news detail screen renders: loading, an error message, or the loaded
 * item.
 */
package com.selnenix.vl.food_seller.news

import com.selnenix.vl.FoodSellerNewsItemDto

sealed interface SellerNewsDetailUiState {
    data object Loading : SellerNewsDetailUiState
    data class Error(val message: String) : SellerNewsDetailUiState
    data class Content(val item: FoodSellerNewsItemDto) : SellerNewsDetailUiState
}
