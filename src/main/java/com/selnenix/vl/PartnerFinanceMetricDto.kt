/*
 * Pairs an integer value with nullable integer and floating-point deltas.
 */
package com.selnenix.vl

data class PartnerFinanceMetricDto(
    val value: Int,
    val deltaAbs: Int?,
    val deltaPct: Double?,
)
