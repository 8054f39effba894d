package com.selnenix.vl

/** Страница очереди заявок на проверку курьеров. */
data class CourierVerificationModerationQueueDto(
    val items: List<CourierVerificationModerationItemDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
