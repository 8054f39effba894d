/*
 * Records one dividend history entry: batch id, nullable payout date string, integer amounts,
 * percentBps, an optional expense link and an optional account.
 */
package com.selnenix.vl

data class PartnerDividendHistoryItemDto(val id: Int, val batchId: Int, val payoutDate: String?, val baseMode: String?, val batchPaidAmountRub: Int, val amountRub: Int, val percentBps: Int, val financeExpenseId: Int?, val financeExpenseStatus: String?, val account: PartnerDividendAccountDto?, val comment: String?)
