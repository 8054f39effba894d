/*
 * Whether a masked call can be started for an order, with whom (target), why not (reasonCode),
 * and the call already running for it, if any.
 */
package com.selnenix.vl

data class OrderCallOptionsDto(
    val available: Boolean,
    val target: String,
    val reasonCode: String?,
    val activeSession: OrderCallSessionDto?,
)
