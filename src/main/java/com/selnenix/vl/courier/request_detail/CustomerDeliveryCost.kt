/*
 * Holds a delivery's cost parts as whole numbers; paymentState is optional and null by default.
 */
package com.selnenix.vl.courier.request_detail

data class CustomerDeliveryCost(
    val base: Int,
    val door: Int,
    val waiting: Int,
    val total: Int,
    val charged: Int,
    val debt: Int,
    val refunded: Int,
    val net: Int,
    val paymentState: String? = null,
)
