/*
 * Carries, as one immutable value, the seller, storefront and pickup point identity with the
 * settings for calling a free courier: address rules, time zone and lead time, working hours, paid
 * waiting, delivery surcharges, clipboard parsing, courier load and zones.
 */
package com.selnenix.vl

/**
 * Only the city id and four boolean flags have defaults, so callers must pass every other field;
 * nullable coordinates, label, parser code and base price may be absent.
 */
data class FoodSellerFreeCourierContextDto(
    val organizationId: Int,
    val organizationName: String,
    val organizationTokens: Int,
    val storefrontId: Int,
    val storefrontTitle: String,
    val pickupPointId: Int,
    val pickupPointTitle: String,
    val pickupPointAddress: String,
    val pickupPointLat: Double?,
    val pickupPointLng: Double?,
    val pickupPointServiceCityId: Int? = null,
    val freeCallExactAddressRequired: Boolean = false,
    val freeCallAddressAutofillEnabled: Boolean = true,
    val freeCallManualZoneSelectionDisabled: Boolean = false,
    val serviceCityTimezone: String,
    val minLeadMinutes: Int,
    val pickupWorkingHours: List<FoodSellerPickupWorkingHoursDto>,
    val pickupWorkingHoursLabel: String?,
    val courierWaitFreeMinutes: Int,
    val courierWaitPaidEnabled: Boolean,
    val courierWaitPaidTokensPerMinute: Int,
    val currentBasePriceTokens: Int?,
    val doorDeliveryAvailable: Boolean,
    val doorDeliverySurchargeTokens: Int,
    val customerPaymentCollectionAvailable: Boolean,
    val energyDrinks18PlusAvailable: Boolean = false,
    val clipboardParserEnabled: Boolean,
    val clipboardParserCode: String?,
    val appendParsedOrderToComment: Boolean,
    val courierLoad: FoodSellerCourierLoadDto,
    val zones: List<FoodSellerCourierZoneDto>
)
