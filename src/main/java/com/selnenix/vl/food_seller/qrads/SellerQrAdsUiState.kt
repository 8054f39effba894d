/*
 * Models the QR ads screen as exactly one state: loading, a fetched campaign list with server
 * metadata, or an error message.
 */
package com.selnenix.vl.food_seller.qrads

import com.selnenix.vl.FoodSellerQrCampaignDto

sealed interface SellerQrAdsUiState {
    data object Loading : SellerQrAdsUiState

    data class Content(
        val items: List<FoodSellerQrCampaignDto>,
        val total: Int,
        val timezone: String,
        val serverNow: String?,
        val isRefreshing: Boolean = false,
    ) : SellerQrAdsUiState

    data class Error(val message: String) : SellerQrAdsUiState
}
