package com.selnenix.vl

/** Настройки курьера в чате своего города. */
data class CourierCityChatSettingsDto(
    val serviceCityId: Int,
    val serviceCityName: String?,
    val pushEnabled: Boolean,
    val lastReadMessageId: Int?
)
