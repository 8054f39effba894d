/*
 * Carries three counters: volunteers, planned, and photo checks.
 */
package com.selnenix.vl

data class CourierDispatchSummaryDto(
    val volunteers: Int,
    val planned: Int,
    val photoChecks: Int
)
