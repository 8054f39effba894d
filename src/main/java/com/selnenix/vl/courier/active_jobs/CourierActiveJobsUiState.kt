/*
 * The active-jobs screen is always in exactly one of three states: loading, an error with its
 * message, or content.
 */
package com.selnenix.vl.courier.active_jobs

import com.selnenix.vl.CourierRequestSummaryDto

sealed interface CourierActiveJobsUiState {
    data object Loading : CourierActiveJobsUiState

    /**
     * By default, content is not refreshing, not from cache and has no message.
     */
    data class Content(
        val items: List<CourierRequestSummaryDto>,
        val isRefreshing: Boolean = false,
        val fromCache: Boolean = false,
        val message: String? = null,
    ) : CourierActiveJobsUiState

    data class Error(val message: String) : CourierActiveJobsUiState
}
