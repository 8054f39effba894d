/*
 * Immutable state for the partner couriers screen: courier list, counts, loading flag and error
 * text.
 */
package com.selnenix.vl.partner.couriers

import com.selnenix.vl.PartnerCourierDto

data class PartnerCouriersUiState(
    val items: List<PartnerCourierDto> = emptyList(),
    val total: Int = 0,
    val online: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
