/*
 * Immutable data class for one partner's profile; every numeric field is an Int, and phone and
 * lastPaidAt may be null.
 */
package com.selnenix.vl

data class PartnerDividendProfileDto(
    val userId: Int,
    val fullName: String,
    val phone: String?,
    val percentBps: Int,
    val isActive: Boolean,
    val amountOwnSaldoRub: Int,
    val amountSaldoWithDebtRub: Int,
    val paidTotalRub: Int,
    val paidCount: Int,
    val lastPaidAt: String?
)
