/*
 * Screen state for the task list: a first load, a list that can refresh in place, or a failure
 * message that can be retried while staying visible.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierTaskDto

sealed interface CourierTasksUiState {

    data object Loading : CourierTasksUiState

    data class Content(
        val items: List<CourierTaskDto>,
        val isRefreshing: Boolean = false,
    ) : CourierTasksUiState

    data class Error(
        val message: String,
        val isRetrying: Boolean = false,
    ) : CourierTasksUiState
}
