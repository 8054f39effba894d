/*
 * Order-call backend operations: read an order's call options, start a call under an idempotency
 * key, and read a session by id.
 */
package com.selnenix.vl.ordercall

import com.selnenix.vl.OrderCallOptionsDto
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.OrderCallSessionDto

internal interface OrderCallGateway {
    fun options(ref: OrderCallRef): OrderCallOptionsDto
    fun start(ref: OrderCallRef, target: String, idempotencyKey: String): OrderCallSessionDto
    fun session(sessionId: String): OrderCallSessionDto
}
