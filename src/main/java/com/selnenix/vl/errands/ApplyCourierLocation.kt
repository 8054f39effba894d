/*
 * Stores a polled courier location in view-model state, but only for the errand currently
 * selected.
 */
package com.selnenix.vl.errands

import kotlinx.coroutines.flow.update

internal fun applyCourierLocation(model: ErrandsViewModel, errandId: Int, point: ErrandCourierLocationDto?) {
    val current = model._state.value
    // Results for an errand that is no longer selected are dropped.
    if (current.selected?.id != errandId) return
    model._state.update { it.copy(courierLocation = point) }
}
