/*
 * Holds an immutable snapshot of the partner menu: summary counters, optional map HTML with its
 * courier and point lists, and load and error flags, starting in the loading state.
 */
package com.selnenix.vl.partner.menu

import com.selnenix.vl.PartnerMapCourierDto
import com.selnenix.vl.PartnerMapPointDto

data class PartnerMenuUiState(
    val couriersOnline: Int = 0,
    val pointsCount: Int = 0,
    val activeRequests: Int = 0,
    val mapHtml: String? = null,
    val mapCouriers: List<PartnerMapCourierDto> = emptyList(),
    val mapPoints: List<PartnerMapPointDto> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
