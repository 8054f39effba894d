/*
 * Carries one courier point's summary for a list: identity, address, optional service city and
 * timezone, minimum lead minutes, optional current token price and availability details.
 */
package com.selnenix.vl

data class CourierPointListItemDto(
    val id: Int,
    val title: String,
    val city: String?,
    val serviceCityId: Int?,
    val serviceCityName: String?,
    val serviceCityTimezone: String?,
    val address: String,
    val descriptionShort: String?,
    val imageUrl: String?,
    val workingHoursShort: String?,
    val minLeadMinutes: Int,
    val currentDeliveryPriceTokens: Int?,
    val isAvailable: Boolean,
    val availabilityLabel: String?,
    val availabilityNote: String?,
)
