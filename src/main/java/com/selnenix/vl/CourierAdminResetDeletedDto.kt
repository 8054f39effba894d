/*
 * Immutable holder of ten Int values, one for each named courier or fulfillment category, with
 * generated equals, hashCode and copy.
 */
package com.selnenix.vl

data class CourierAdminResetDeletedDto(
    val courierRequestOffer: Int,
    val courierRequestEvent: Int,
    val courierRequest: Int,
    val courierDeliveryZone: Int,
    val courierVerificationAudit: Int,
    val courierVerificationFile: Int,
    val courierVerificationRequest: Int,
    val courierProfile: Int,
    val courierModerator: Int,
    val fulfillmentPoint: Int,
)
