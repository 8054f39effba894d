/*
 * Models the points screen as one of three states: the first load running, the loaded point list
 * with its flags, or an error message.
 */
package com.selnenix.vl.courier.points

import com.selnenix.vl.CourierPointListItemDto

sealed interface CourierPointsUiState {
    data object Loading : CourierPointsUiState
    data class Content(
        val items: List<CourierPointListItemDto>,
        val isRefreshing: Boolean = false,
        val showConditionsUpdatedBanner: Boolean = false,
    ) : CourierPointsUiState

    data class Error(val message: String) : CourierPointsUiState
}
