package com.selnenix.vl.partner.deliveries

/** Суммы по заявкам партнёра. */
data class DeliveryTotals(
    val count: Int,
    val grossTotal: Int,
    val courierTotal: Int,
    val companyTotal: Int,
)
