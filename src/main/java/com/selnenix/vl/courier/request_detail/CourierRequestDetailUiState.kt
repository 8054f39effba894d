/*
 * Models the request detail screen as exactly one of three states: loading, loaded content, or an
 * error carrying a message.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierRequestDetailDto
import java.time.ZoneId

internal sealed interface CourierRequestDetailUiState {
    data object Loading : CourierRequestDetailUiState

    /**
     * isRefreshing, routeInfo and volunteer default to false, RouteInfoState.Hidden and null, so
     * callers building Content may omit them.
     */
    data class Content(
        val item: CourierRequestDetailDto,
        val zoneId: ZoneId,
        val tickerState: CourierTickerState,
        val timeline: List<CourierTimelineEntry>,
        val pendingReviewResolved: Boolean,
        val pendingReviewRequestId: Int?,
        val showCancelButton: Boolean,
        val isReadOnly: Boolean,
        val isRefreshing: Boolean = false,
        val routeInfo: RouteInfoState = RouteInfoState.Hidden,
        val volunteer: VolunteerUi? = null,
    ) : CourierRequestDetailUiState

    data class Error(
        val message: String,
    ) : CourierRequestDetailUiState
}
