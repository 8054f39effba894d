/*
 * Parsed customer-facing delivery state: status history, map tracking, courier details, waiting
 * timers and cost, each optional when the payload omits it.
 */
package com.selnenix.vl.courier.request_detail

data class CustomerDeliveryView(
    val history: List<CustomerDeliveryMoment>,
    val map: CustomerTracking?,
    val nearbyUntil: String?,
    val courierName: String?,
    val transport: String?,
    val vehicle: String?,
    val plate: String?,
    val waiting: CustomerWaiting?,
    val waitingHistory: List<CustomerWaitingEvent>,
    val cost: CustomerDeliveryCost?,
    val restaurantNumber: String? = null
)
