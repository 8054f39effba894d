/*
 * Immutable data class holding one customer payment together with its list of event records.
 */
package com.selnenix.vl

/**
 * Only id, amountKopecks and events are non-null; every other field may be null.
 */
data class CourierCustomerPaymentDto(
    val id: Int,
    val expectedMethod: String?,
    val actualMethod: String?,
    val amountKopecks: Int,
    val status: String?,
    val collectionFailureComment: String?,
    val collectedAt: String?,
    val cashHandedOverAt: String?,
    val cashReceivedAt: String?,
    val disputedAt: String?,
    val disputeComment: String?,
    val events: List<CourierCustomerPaymentEventDto>
)
