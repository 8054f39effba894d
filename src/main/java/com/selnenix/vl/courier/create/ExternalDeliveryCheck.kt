/*
 * Carries the result of a delivery availability check. Its timestamps are kept as strings, price
 * and zone are optional, and the door-delivery options sit alongside a separate surcharge field.
 */
package com.selnenix.vl.courier.create

data class ExternalDeliveryCheck(
    val available: Boolean,
    val code: String? = null,
    val scheduledFor: String? = null,
    val serverNow: String,
    val expiresAt: String,
    val earliestPickupAt: String? = null,
    val price: Int? = null,
    val zoneId: Int? = null,
    val basePrice: Int? = null,
    val doorDeliverySurcharge: Int = 0,
    val doorDelivery: ExternalDoorDelivery = ExternalDoorDelivery(),
)
