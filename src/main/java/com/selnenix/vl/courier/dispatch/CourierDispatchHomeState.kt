/*
 * Holds dispatch home screen state: the selected tab, an optional summary, volunteer, planned and
 * photo-check lists, and load status.
 */
package com.selnenix.vl.courier.dispatch

import com.selnenix.vl.CourierDispatchRequestItemDto
import com.selnenix.vl.CourierDispatchSummaryDto
import com.selnenix.vl.CourierPhotoCheckReviewDto

/**
 * Defaults give the volunteers tab, no summary, empty lists, isLoading true and isRefreshing
 * false, so a fresh instance reads as loading.
 */
data class CourierDispatchHomeState(
    val tab: CourierDispatchTab = CourierDispatchTab.VOLUNTEERS,
    val summary: CourierDispatchSummaryDto? = null,
    val volunteers: List<CourierDispatchRequestItemDto> = emptyList(),
    val planned: List<CourierDispatchRequestItemDto> = emptyList(),
    val photoChecks: List<CourierPhotoCheckReviewDto> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: String? = null
)
