/*
 * Groups a delivery phase with its label and an at value, all strings.
 */
package com.selnenix.vl.courier.request_detail

data class CustomerDeliveryMoment(
    val phase: String,
    val label: String,
    val at: String,
)
