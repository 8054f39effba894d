/*
 * Screen states for the shift list; Content and Error keep the filter used, so a reload or month
 * change can reuse it.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierShiftPageDto

sealed interface CourierShiftsUiState {
    data object Loading : CourierShiftsUiState

    data class Content(
        val page: CourierShiftPageDto,
        val filter: CourierShiftsFilter,
        val isRefreshing: Boolean = false,
    ) : CourierShiftsUiState

    data class Error(
        val message: String,
        val filter: CourierShiftsFilter,
    ) : CourierShiftsUiState
}
