/*
 * Screen states for one courier task: loading, the loaded task, or an error message.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierTaskDto

sealed interface CourierTaskDetailUiState {
    data object Loading : CourierTaskDetailUiState

    data class Content(
        val task: CourierTaskDto,
    ) : CourierTaskDetailUiState

    data class Error(
        val message: String,
    ) : CourierTaskDetailUiState

}
