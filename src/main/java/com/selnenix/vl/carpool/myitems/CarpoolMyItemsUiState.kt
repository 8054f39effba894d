/*
 * Holds what the carpool "my items" screen shows: the selected tab, both item lists, and whether
 * the visible tab is loading or failed.
 */
package com.selnenix.vl.carpool.myitems

import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.CarpoolRideDto

data class CarpoolMyItemsUiState(
    val tab: MyItemsTab = MyItemsTab.RIDES,
    val rides: List<CarpoolRideDto> = emptyList(),
    val requests: List<CarpoolRequestDto> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
) {
    /**
     * True only when the selected tab's list is empty after a finished, error-free load; the other
     * tab's list is ignored.
     */
    val isEmpty: Boolean
        get() = !isLoading && error == null && when (tab) {
            MyItemsTab.RIDES -> rides.isEmpty()
            MyItemsTab.REQUESTS -> requests.isEmpty()
        }
}
