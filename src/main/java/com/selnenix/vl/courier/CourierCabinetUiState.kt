package com.selnenix.vl.courier

import com.selnenix.vl.CourierLoadTimelineDto
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierRequestSummaryDto

/**
 * fromCache and needsSync mark content that may differ from the server; the cabinet refuses
 * profile changes while either is set. Error.isNetwork picks the offline icon.
 */
sealed interface CourierCabinetUiState {

    data object Loading : CourierCabinetUiState

    data class Content(
        val profile: CourierProfileDto,
        val activeJobs: List<CourierRequestSummaryDto>,
        val unreadNewsCount: Int,
        val unreadChatCount: Int = 0,
        val loadTimeline: CourierLoadTimelineDto? = null,
        val areZonesExpanded: Boolean = false,
        val isZonesUpdating: Boolean = false,
        val isOnlineUpdating: Boolean = false,
        val fromCache: Boolean = false,
        val needsSync: Boolean = false,
        val errorMessage: String? = null,
        val notice: String? = null,
    ) : CourierCabinetUiState

    data class Error(
        val title: String,
        val message: String,
        val isRetryable: Boolean = false,
        val isNetwork: Boolean = isRetryable,
    ) : CourierCabinetUiState
}
