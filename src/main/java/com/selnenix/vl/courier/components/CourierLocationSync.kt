/*
 * Keeps background location tracking in step with the courier cabinet state each time it is
 * called: the engine learns whether any jobs are active, and the line location service is then
 * started or stopped.
 */
package com.selnenix.vl.courier.components

import android.content.Context
import com.selnenix.vl.CourierLineLocationService
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.courier.CourierCabinetUiState
import com.selnenix.vl.courier.CourierCabinetViewModel
import com.selnenix.vl.courier.location.CourierLocationEngine

internal fun syncCourierLocation(
    context: Context,
    state: CourierCabinetUiState.Content,
    approved: Boolean,
    profile: CourierProfileDto,
    vm: CourierCabinetViewModel,
) {
    val engine = CourierLocationEngine.get(context)
    engine.setActiveDelivery(state.activeJobs.isNotEmpty())
    // All three conditions must hold to start the service; losing approval, going offline or
    // lacking permission stops it on the next call.
    if (approved && profile.isOnline && hasCourierLocationPermission(context)) {
        CourierLineLocationService.start(
            context,
            vm.userId,
            profile.lastOnlineAt,
            state.activeJobs.isNotEmpty(),
        )
    } else {
        CourierLineLocationService.stop(context)
    }
}
