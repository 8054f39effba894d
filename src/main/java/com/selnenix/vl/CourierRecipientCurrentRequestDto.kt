/*
 * Holds a recipient's current delivery request with courier, deadline and chat state; optional
 * fields have defaults and can be omitted.
 */
package com.selnenix.vl

data class CourierRecipientCurrentRequestDto(
    val requestId: Int,
    val status: String,
    val pickupPointTitle: String?,
    val deliveryAddress: String,
    val deliveryDeadlineAt: String?,
    val serviceCityTimezone: String?,
    val courierName: String?,
    val chatAvailable: Boolean,
    val unreadCount: Int,
    val recipientPhoneVisibleToCourier: Boolean,
    val publicCode: String? = null,
    val isCustomer: Boolean = false,
    val nearbyUntil: String? = null,
)
