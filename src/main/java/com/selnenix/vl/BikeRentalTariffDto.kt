/*
 * Named tariff holding a token deposit and its list of pricing rules.
 */
package com.selnenix.vl

data class BikeRentalTariffDto(
    val id: Int,
    val name: String,
    val depositTokens: Int,
    val rules: List<BikeRentalTariffRuleDto>,
)
