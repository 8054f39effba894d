/*
 * Immutable record of one waiting event with its minutes and charge.
 */
package com.selnenix.vl.courier.request_detail

data class CustomerWaitingEvent(
    val title: String,
    val at: String,
    val minutes: Int,
    val charge: Int,
)
