/*
 * Wraps one verification request, which is null when there is none to show.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationMeDto(
    val request: CarpoolVerificationRequestDto?
)
