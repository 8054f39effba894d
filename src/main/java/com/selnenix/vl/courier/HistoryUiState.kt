/*
 * Models the history screen as loading, an error message, or content that holds a filtered request
 * list with delivered, canceled and total counts, a payout sum and a refresh flag.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierRequestSummaryDto

sealed class HistoryUiState {
    object Loading : HistoryUiState()

    data class Error(
        val message: String,
    ) : HistoryUiState()

    data class Content(
        val filtered: List<CourierRequestSummaryDto>,
        val totalCount: Int,
        val deliveredCount: Int,
        val canceledCount: Int,
        val totalPayout: Int,
        val isRefreshing: Boolean = false,
    ) : HistoryUiState()
}
