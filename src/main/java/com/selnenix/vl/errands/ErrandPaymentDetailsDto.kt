package com.selnenix.vl.errands

/** Реквизиты СБП. */
data class ErrandPaymentDetailsDto(
    val sbpPhone: String,
    val bankName: String?,
)
