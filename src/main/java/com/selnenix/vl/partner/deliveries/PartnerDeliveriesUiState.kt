/*
 * Immutable screen state for a partner's delivery list, combining loaded request summaries and
 * totals with loading and paging flags, an error message, and the chosen date preset, status
 * filter, search query and custom range.
 */
package com.selnenix.vl.partner.deliveries

import com.selnenix.vl.CourierRequestSummaryDto

data class PartnerDeliveriesUiState(
    val items: List<CourierRequestSummaryDto> = emptyList(),
    val total: Int = 0,
    val grossTotal: Int = 0,
    val courierTotal: Int = 0,
    val companyTotal: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
    val selectedPreset: String = "today",
    val statusFilter: String = "all",
    val query: String = "",
    val customFrom: String? = null,
    val customTo: String? = null,
) {
    /**
     * True only when the preset is "custom" and a start date is set; customTo may still be null,
     * so "custom" with customFrom set and no customTo counts as active.
     */
    val isCustomActive: Boolean get() = selectedPreset == "custom" && customFrom != null
}
