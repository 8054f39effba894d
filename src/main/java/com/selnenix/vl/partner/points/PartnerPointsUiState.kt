/*
 * Holds the partner points screen state: the point list, open and closed counts, delivery and
 * token totals, and filter choices.
 */
package com.selnenix.vl.partner.points

import com.selnenix.vl.PartnerPointDto

data class PartnerPointsUiState(
    val items: List<PartnerPointDto> = emptyList(),
    val total: Int = 0,
    val openPoints: Int = 0,
    val closedPoints: Int = 0,
    val deliveriesCount: Int = 0,
    val tokensTotal: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedPreset: String = "today",
    val selectedStatus: String = "all",
    val customFrom: String? = null,
    val customTo: String? = null
) {
    /**
     * True only for the custom preset with a start date set. customTo may still be null.
     */
    val isCustomActive: Boolean get() = selectedPreset == "custom" && customFrom != null
}
