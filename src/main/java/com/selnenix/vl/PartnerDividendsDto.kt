/*
 * Holds partner dividend data: optional service city, profile, three same-typed totals blocks and
 * a history list.
 */
package com.selnenix.vl

data class PartnerDividendsDto(
    val serviceCity: PartnerDividendServiceCityDto?,
    val partner: PartnerDividendProfileDto,
    val totals: PartnerDividendTotalsDto,
    val ownSaldo: PartnerDividendTotalsDto,
    val saldoWithDebt: PartnerDividendTotalsDto,
    val history: List<PartnerDividendHistoryItemDto>,
)
