/*
 * Process-wide broadcast of refresh requests, keyed by positive integer ids, that collectors
 * receive through refreshRequests.
 */
package com.selnenix.vl.courier

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object CourierJobEvents {
    private val _refreshRequests = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val refreshRequests: SharedFlow<Int> = _refreshRequests

    fun requestRefresh(requestId: Int) {
        if (requestId > 0) {
            // Non-suspending; the id is lost when nobody collects or the 8-slot buffer is full.
            _refreshRequests.tryEmit(requestId)
        }
    }
}
