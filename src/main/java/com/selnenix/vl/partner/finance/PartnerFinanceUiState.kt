package com.selnenix.vl.partner.finance

import com.selnenix.vl.PartnerFinanceDashboardDto

/** The finance screen: the chosen preset, its inclusive ISO date range and the loaded dashboard. */
data class PartnerFinanceUiState(
    val preset: String = "month",
    val dateFrom: String = "",
    val dateTo: String = "",
    val dashboard: PartnerFinanceDashboardDto? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
