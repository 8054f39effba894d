/*
 * Immutable record of one payment event, with a non-null integer id and amount and nullable text
 * fields.
 */
package com.selnenix.vl

data class CourierCustomerPaymentEventDto(
    val id: Int,
    val actorRole: String?,
    val eventType: String?,
    val fromStatus: String?,
    val toStatus: String?,
    val actualMethod: String?,
    val amountKopecks: Int,
    val comment: String?,
    val createdAt: String?
)
