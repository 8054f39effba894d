/*
 * Pairs the countdown text with a Normal, Soon or Overdue urgency level.
 */
package com.selnenix.vl.courier

data class DeadlineCountdown(
    val text: String,
    val urgency: DeadlineUrgency,
)
