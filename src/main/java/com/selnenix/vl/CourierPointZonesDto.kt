/*
 * Groups a point's delivery zones with its base token price; the resolved zone fields default to
 * null.
 */
package com.selnenix.vl

data class CourierPointZonesDto(
    val pointId: Int,
    val basePriceTokens: Int,
    val scheduledFor: String?,
    val serviceCityTimezone: String?,
    val items: List<CourierDeliveryZoneDto>,
    val resolvedZoneId: Int? = null,
    val zoneResolution: CourierZoneResolutionDto? = null,
)
