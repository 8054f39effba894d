/*
 * Immutable snapshot for one point's deliveries: loaded requests, totals, token sum, loading and
 * error state.
 */
package com.selnenix.vl.partner.points

import com.selnenix.vl.CourierRequestSummaryDto

data class PartnerPointDeliveriesUiState(
    val items: List<CourierRequestSummaryDto> = emptyList(),
    val total: Int = 0,
    val tokensTotal: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
