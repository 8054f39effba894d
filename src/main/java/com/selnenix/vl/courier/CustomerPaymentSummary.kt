/*
 * Carries display text for a payment, where amountLabel may be null.
 */
package com.selnenix.vl.courier

data class CustomerPaymentSummary(
    val title: String,
    val detail: String,
    val amountLabel: String?,
    val tone: PaymentTone,
)
