/*
 * One pricing rule: a unit, a token price and an optional day of week.
 */
package com.selnenix.vl

data class BikeRentalTariffRuleDto(
    val id: Int,
    val unit: String,
    val priceTokens: Int,
    val dayOfWeek: Int?,
)
