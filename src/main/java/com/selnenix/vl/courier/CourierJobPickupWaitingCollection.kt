/*
 * Feeds every job UI state into a pickup-waiting notification collector until the collecting
 * coroutine is cancelled.
 */
package com.selnenix.vl.courier

import android.content.Context

private suspend fun collectPickupWaitingNotifications(
    vm: CourierJobViewModel,
    context: Context,
    userId: Int,
): Nothing = vm.uiState.collect(PickupWaitingNotificationCollector(context, userId))
