/*
 * Immutable snapshot pairing a list of errands with token fee, balance and active-errand figures.
 */
package com.selnenix.vl.errands

data class ErrandsAvailableDto(
    val feeTokens: Int,
    val balanceTokens: Int,
    val minimumBalanceTokens: Int,
    val activeLimit: Int,
    val activeCount: Int,
    val hasPaymentDetails: Boolean,
    val items: List<ErrandDto>,
    val isOnLine: Boolean = false,
    val linePriorityEnabled: Boolean = false,
    val lineFeeTokens: Int = 0,
    val baseFeeTokens: Int = 0,
)
