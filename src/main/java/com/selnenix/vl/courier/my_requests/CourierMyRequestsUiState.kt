/*
 * Sealed screen states: Loading, then Content with summaries and an isRefreshing flag that
 * defaults to false, or Error with a message.
 */
package com.selnenix.vl.courier.my_requests

import com.selnenix.vl.CourierRequestSummaryDto

sealed interface CourierMyRequestsUiState {
    data object Loading : CourierMyRequestsUiState
    data class Content(
        val items: List<CourierRequestSummaryDto>,
        val isRefreshing: Boolean = false,
    ) : CourierMyRequestsUiState

    data class Error(val message: String) : CourierMyRequestsUiState
}
