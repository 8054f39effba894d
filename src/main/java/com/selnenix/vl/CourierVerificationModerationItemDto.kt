package com.selnenix.vl

/** Одна карточка в очереди: заявка + сведения о пользователе (имя, телефон, аватар). */
data class CourierVerificationModerationItemDto(
    val request: CourierVerificationRequestDto,
    val user: CourierVerificationModerationUserDto?
)
