/*
 * Defines the three screen states for the QR campaign detail view: Loading, Content (a report for
 * one period), and Error (a message).
 */
package com.selnenix.vl.food_seller.qrads

import com.selnenix.vl.FoodSellerQrReportDto

interface SellerQrAdDetailUiState {
    data object Loading : SellerQrAdDetailUiState
    data class Content(
        val report: FoodSellerQrReportDto,
        val period: SellerQrPeriod,
        val isRefreshing: Boolean = false,
    ) : SellerQrAdDetailUiState

    data class Error(val message: String) : SellerQrAdDetailUiState
}
