/*
 * Persists per-order call progress: a pending idempotency key before a session exists, then the
 * session id, each stamped with its save time.
 */
package com.selnenix.vl.ordercall

import com.selnenix.vl.OrderCallRef

internal interface OrderCallStateStore {
    data class Entry(val idempotencyKey: String?, val sessionId: String?, val savedAtMs: Long)

    fun get(ref: OrderCallRef): Entry?
    fun savePending(ref: OrderCallRef, key: String)
    fun saveSession(ref: OrderCallRef, key: String?, sessionId: String)
    fun clear(ref: OrderCallRef)
}
