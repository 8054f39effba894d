/*
 * Holds courier-candidate picker state: open flag, search query, show-all toggle, loaded couriers,
 * loading flag and error text.
 */
package com.selnenix.vl.courier.dispatch

import com.selnenix.vl.CourierDispatchCourierDto

data class CourierCandidatesState(
    val isOpen: Boolean = false,
    val query: String = "",
    val showAll: Boolean = false,
    val items: List<CourierDispatchCourierDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
