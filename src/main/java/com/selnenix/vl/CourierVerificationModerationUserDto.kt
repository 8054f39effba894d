package com.selnenix.vl

/** Пользователь в карточке очереди. */
data class CourierVerificationModerationUserDto(
    val id: Int,
    val name: String?,
    val phone: String?,
    val avatarUrl: String?
)
