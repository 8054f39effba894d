/*
 * Pairs a payment status label with a delivery severity for display.
 */
package com.selnenix.vl.food_seller.orderdetail

data class PaymentInfoUi(
    val statusLabel: String,
    val severity: DeliverySeverity,
)
