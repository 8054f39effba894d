/*
 * Models the courier offers screen as loading, a loaded list with its total, or an error message;
 * the last two carry a flag for background reloads.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierRequestSummaryDto

sealed interface CourierOffersUiState {
    data object Loading : CourierOffersUiState

    data class Content(
        val items: List<CourierRequestSummaryDto>,
        val total: Int,
        val isRefreshing: Boolean = false
    ) : CourierOffersUiState

    data class Error(
        val message: String,
        val isRetrying: Boolean = false
    ) : CourierOffersUiState
}
