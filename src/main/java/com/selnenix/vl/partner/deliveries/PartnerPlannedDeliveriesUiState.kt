/*
 * Immutable state for a planned-deliveries screen: the loaded requests, their count and token sum,
 * a loading flag and an error.
 */
package com.selnenix.vl.partner.deliveries

import com.selnenix.vl.CourierRequestSummaryDto

data class PartnerPlannedDeliveriesUiState(
    val items: List<CourierRequestSummaryDto> = emptyList(),
    val total: Int = 0,
    val tokensTotal: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
