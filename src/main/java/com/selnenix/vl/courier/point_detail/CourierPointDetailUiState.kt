/*
 * Represents the point detail screen as loading, as content with the point and an optional notice
 * that defaults to null, or as an error message.
 */
package com.selnenix.vl.courier.point_detail

import com.selnenix.vl.CourierPointDetailDto

sealed interface CourierPointDetailUiState {
    data object Loading : CourierPointDetailUiState

    data class Content(
        val point: CourierPointDetailDto,
        val transientNotice: String? = null,
    ) : CourierPointDetailUiState

    data class Error(
        val message: String,
    ) : CourierPointDetailUiState
}
