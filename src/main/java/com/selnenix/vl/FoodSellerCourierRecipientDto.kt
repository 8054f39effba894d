/*
 * Immutable record of a recipient: phone in raw and normalized form, name, optional user id,
 * address details, coordinates and zone data, plus found and created flags.
 */
package com.selnenix.vl

/**
 * Only deliveryAddressType has a default ("apartment"), so every other field must be passed
 * explicitly, including the nullable ones.
 */
data class FoodSellerCourierRecipientDto(
    val userId: Int?,
    val phone: String,
    val phoneNormalized: String,
    val name: String,
    val deliveryAddress: String?,
    val deliveryApartment: String?,
    val deliveryEntrance: String?,
    val deliveryFloor: String?,
    val deliveryIntercom: String?,
    val deliveryComment: String?,
    val deliveryLat: Double?,
    val deliveryLng: Double?,
    val deliveryZoneId: Int?,
    val deliveryZoneTitle: String?,
    val deliveryZoneStatus: String,
    val deliveryZoneSource: String?,
    val deliveryAddressType: String = "apartment",
    val found: Boolean,
    val created: Boolean
)
