/*
 * Holds one immutable snapshot of dashboard figures: integer amounts and counts, three nested
 * metric objects, a trend list and an alert list, with no behaviour of its own.
 */
package com.selnenix.vl

/**
 * As a data class it gets value-based equals, hashCode, toString, copy and componentN from these
 * properties. Only the two period bounds may be null. Every other property, including both lists,
 * must be supplied non-null at construction, though the lists may be empty.
 */
data class PartnerFinanceDashboardDto(
    val periodFrom: String?,
    val periodTo: String?,
    val incomingRub: Int,
    val outgoingRub: Int,
    val netRub: Int,
    val bankRub: Int,
    val cashRub: Int,
    val pendingReceiptsCount: Int,
    val unpaidInvoicesCount: Int,
    val unpaidInvoicesAmountRub: Int,
    val crystalsTotal: Int,
    val usersCrystalsTotal: Int,
    val organizationsCrystalsTotal: Int,
    val crystalsRubByBuyRate: Int,
    val companiesDebtCount: Int,
    val companiesDebtCrystals: Int,
    val companiesDebtRubBySellRate: Int,
    val obligationsRubBySellRate: Int,
    val courierUnpaidCrystalsTotal: Int,
    val courierUnpaidObligationsRubBySellRate: Int,
    val courierTaskRewardOutstandingCrystals: Int,
    val courierTaskRewardOutstandingRubBySellRate: Int,
    val courierTaskRewardAccruedCrystals: Int,
    val courierTaskRewardAccruedRubBySellRate: Int,
    val companyOwnSaldoRub: Int,
    val companySaldoWithDebtRub: Int,
    val incomingKpi: PartnerFinanceMetricDto,
    val outgoingKpi: PartnerFinanceMetricDto,
    val netKpi: PartnerFinanceMetricDto,
    val taxRub: Int,
    val bankFeeRub: Int,
    val payoutRub: Int,
    val otherExpenseRub: Int,
    val trend: List<PartnerFinanceTrendDto>,
    val alerts: List<PartnerFinanceAlertDto>
)
