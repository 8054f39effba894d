package com.selnenix.vl.courier.photocontrol.components

/**
 * Never returns normally; it stops only when the calling coroutine is cancelled during delay.
 */
internal suspend fun tickNowMs(nowMs: androidx.compose.runtime.MutableLongState) {
    // Refresh the current time once per second
    while (true) {
        nowMs.longValue = System.currentTimeMillis()
        kotlinx.coroutines.delay(1000)
    }
}
