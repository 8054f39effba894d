/*
 * Sealed set of ticker states for request details. Only Searching and WaitingOffer carry
 * timestamps, and isDynamic reports exactly those two.
 */
package com.selnenix.vl.courier.request_detail

internal sealed interface CourierTickerState {
    data object None : CourierTickerState
    data class Searching(val startedAtMs: Long) : CourierTickerState
    data class WaitingOffer(val expiresAtMs: Long) : CourierTickerState
    data class Found(val courierName: String) : CourierTickerState
    data class Static(val text: String) : CourierTickerState

    fun isDynamic(): Boolean = this is Searching || this is WaitingOffer
}
