/*
 * Holds one customer-waiting state as plain values: timestamps stay raw nullable strings, and no
 * field is parsed or computed here.
 */
package com.selnenix.vl.courier.request_detail

/**
 * Only the last three parameters have defaults, so callers can omit them.
 */
data class CustomerWaiting(
    val active: Boolean, val paidEnabled: Boolean,
    val financeVisible: Boolean, val arrivedAt: String?,
    val plannedAt: String?, val freeUntil: String?, val finishedAt: String?,
    val serverNow: String?, val freeMinutes: Int?, val actualSeconds: Int?,
    val freeActualSeconds: Int?, val payer: String?, val afterPlannedSeconds: Int?,
    val paidMinutes: Int, val rate: Int, val estimated: Int, val charged: Int,
    val stage: String = "", val estimatedMinutes: Int = 0,
    val freeRemainingSeconds: Int? = null
)
