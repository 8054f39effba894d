/*
 * Pairs a point's token price with its minimum lead minutes, timezone and scheduled time.
 */
package com.selnenix.vl

data class CourierPointPriceDto(
    val pointId: Int,
    val priceTokens: Int,
    val minLeadMinutes: Int,
    val serviceCityTimezone: String?,
    val scheduledFor: String?,
)
