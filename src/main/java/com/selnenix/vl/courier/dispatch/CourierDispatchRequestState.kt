/*
 * Holds one immutable snapshot of a courier dispatch request: its detail, load and error status,
 * the user being assigned, a courier awaiting confirmation, and the nested candidates state.
 */
package com.selnenix.vl.courier.dispatch

import com.selnenix.vl.CourierDispatchCourierDto
import com.selnenix.vl.CourierDispatchRequestDetailDto

/**
 * A default instance has isLoading set to true and every nullable field null, so it starts out as
 * loading.
 */
data class CourierDispatchRequestState(
    val detail: CourierDispatchRequestDetailDto? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val assigningUserId: Int? = null,
    val confirmCourier: CourierDispatchCourierDto? = null,
    val candidates: CourierCandidatesState = CourierCandidatesState(),
)
