package com.selnenix.vl.errands

/**
 * Конфиг поручений для города.
 */
data class ErrandConfigDto(
    val available: Boolean,
    val cityId: Int,
    val cityName: String,
    val timezone: String,
    val tariff: ErrandTariffDto?,
    val reason: String?,
)
