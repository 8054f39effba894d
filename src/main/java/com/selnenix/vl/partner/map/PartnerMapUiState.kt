/*
 * Map screen state. By default it is loading, with no HTML and all counts at zero.
 */
package com.selnenix.vl.partner.map

data class PartnerMapUiState(
    val html: String? = null,
    val couriersOnline: Int = 0,
    val pointsCount: Int = 0,
    val activeRequests: Int = 0,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
