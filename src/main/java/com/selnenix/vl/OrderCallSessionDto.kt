/*
 * Immutable value holding a session's identifiers and status, where reasonCode and pollAfterMs may
 * be null.
 */
package com.selnenix.vl

data class OrderCallSessionDto(
    val sessionId: String,
    val requestId: Int,
    val target: String,
    val status: String,
    val reasonCode: String?,
    val terminal: Boolean,
    val pollAfterMs: Long?
)
