/*
 * Immutable snapshot of aggregate figures: sixteen Int amounts and one Boolean flag, with value
 * equality and copy() from the data class.
 */
package com.selnenix.vl

/**
 * Every field is stored as given, and nothing here derives recommendedAmountRub, totalPercentBps
 * or overPercentLimit from the other fields, so the code that builds this object must keep them
 * consistent.
 */
data class PartnerDividendTotalsDto(
    val bankBalanceRub: Int,
    val cashBalanceRub: Int,
    val realBalanceRub: Int,
    val obligationsRub: Int,
    val courierUnpaidObligationsRub: Int,
    val courierTaskRewardOutstandingCrystals: Int,
    val courierTaskRewardOutstandingRub: Int,
    val courierTaskRewardAccruedCrystals: Int,
    val courierTaskRewardAccruedRub: Int,
    val companiesDebtRub: Int,
    val companyOwnSaldoRub: Int,
    val companySaldoWithDebtRub: Int,
    val baseAmountRub: Int,
    val totalPercentBps: Int,
    val rawRecommendedAmountRub: Int,
    val recommendedAmountRub: Int,
    val overPercentLimit: Boolean
)
