/*
 * Holds the full details of one courier point: its location, service city and timezone, working
 * hours, contacts, pickup and dispatch options, availability, and settings for outside orders. As
 * a data class, its equality, hashing, copy and destructuring come from all constructor
 * properties.
 */
package com.selnenix.vl

/**
 * Only the six trailing outside-order parameters have defaults (false or null), so callers may
 * omit them, while every other value must be passed explicitly.
 */
data class CourierPointDetailDto(
    val id: Int,
    val title: String,
    val city: String?,
    val serviceCityId: Int?,
    val serviceCityName: String?,
    val serviceCityTimezone: String?,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val description: String?,
    val rulesText: String?,
    val workingHours: List<CourierWorkingHoursDto>,
    val workingHoursShort: String?,
    val contactName: String?,
    val contactPhone: String?,
    val imageUrl: String?,
    val pickupInstructions: String?,
    val isActive: Boolean,
    val sortOrder: Int,
    val supportsCourierDispatch: Boolean,
    val supportsCustomerPickup: Boolean,
    val minLeadMinutes: Int,
    val currentDeliveryPriceTokens: Int?,
    val isAvailable: Boolean,
    val availabilityLabel: String?,
    val availabilityNote: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val externalOrderEnabled: Boolean = false,
    val externalOrderUrl: String? = null,
    val externalOrderPreparationMinutes: Int? = null,
    val externalOrderButtonLabel: String? = null,
    val externalOrderInstructions: String? = null,
    val externalOrderPaymentNote: String? = null
)
