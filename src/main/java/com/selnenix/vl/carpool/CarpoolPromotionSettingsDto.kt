package com.selnenix.vl.carpool

/**
 * Цены и ограничения продвижения.
 */
data class CarpoolPromotionSettingsDto(
    val pushPriceTokens: Int = 0,
    val highlightPriceTokens: Int = 0,
    val pushEnabled: Boolean = true,
    val highlightEnabled: Boolean = true,
    val pushCooldownMinutes: Int = 60,
    val pushDailyLimit: Int = 3,
    val availableForVerifiedDriver: Boolean = false,
    val currentBalanceTokens: Int = 0
)
