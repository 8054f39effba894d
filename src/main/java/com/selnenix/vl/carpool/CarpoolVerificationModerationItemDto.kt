/*
 * Pairs a verification request with its user details, which may be null.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationModerationItemDto(
    val request: CarpoolVerificationRequestDto,
    val user: CarpoolVerificationModerationUserDto?
)
