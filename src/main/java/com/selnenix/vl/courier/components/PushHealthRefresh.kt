/*
 * Fills a Compose state holder with the courier's push health snapshot and refreshes it every five
 * seconds.
 */
package com.selnenix.vl.courier.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierPushHealth
import com.selnenix.vl.CourierPushHealthSnapshot
import com.selnenix.vl.courier.CourierCabinetViewModel
import kotlinx.coroutines.delay

internal suspend fun refreshPushHealth(
    context: Context,
    vm: CourierCabinetViewModel,
    profile: CourierProfileDto,
    pushHealth: MutableState<CourierPushHealthSnapshot>,
) {
    // Polls until the calling coroutine is cancelled.
    while (true) {
        // The profile is passed in once, so the online flag used here stays fixed until the caller
        // restarts this loop.
        pushHealth.value = CourierPushHealth.snapshot(
            context,
            vm.userId,
            profile.isOnline,
        )
        delay(5_000)
    }
}
