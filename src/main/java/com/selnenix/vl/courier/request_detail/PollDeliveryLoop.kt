/*
 * Waits ten seconds, then calls pollDelivery, repeating until the coroutine is cancelled.
 */
package com.selnenix.vl.courier.request_detail

import kotlinx.coroutines.delay

internal suspend fun pollDeliveryLoop(vm: CourierRequestDetailViewModel) {
    while (true) {
        delay(10_000L)
        vm.pollDelivery()
    }
}
