package com.selnenix.vl.carpool

/**
 * Настройки компенсационной части поездки.
 */
data class CarpoolCompensationSettingsDto(
    val minRub: Int = 10,
    val maxRub: Int = 300,
    val enableFuel: Boolean = true,
    val enableCoffee: Boolean = true,
    val promotion: CarpoolPromotionSettingsDto = CarpoolPromotionSettingsDto()
)
