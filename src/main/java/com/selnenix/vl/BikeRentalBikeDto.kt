package com.selnenix.vl

/**
 * One rental bike as BikeRentalApi.parseBike reads it; status is "FREE" unless the server says
 * otherwise, and a null minPriceTokens means the price is unknown.
 */
data class BikeRentalBikeDto(
    val id: Int,
    val name: String,
    val model: String?,
    val manufactureYear: Int?,
    val serialNumber: String?,
    val description: String?,
    val status: String,
    val coverUrl: String?,
    val photos: List<String>,
    val tariff: BikeRentalTariffDto?,
    val point: BikeRentalPointDto?,
    val minPriceTokens: Int?,
    val categoryId: Int?,
    val categoryName: String?,
    val categoryIcon: String?,
)
