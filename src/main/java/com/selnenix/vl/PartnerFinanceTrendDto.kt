/*
 * One day's row of integer incoming, outgoing and net amounts.
 */
package com.selnenix.vl

data class PartnerFinanceTrendDto(
    val day: String,
    val incomingRub: Int,
    val outgoingRub: Int,
    val netRub: Int,
)
