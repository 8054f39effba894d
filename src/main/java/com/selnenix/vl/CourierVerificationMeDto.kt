/*
 * Wraps a verification request that may be null, with an optional service city name that defaults
 * to null.
 */
package com.selnenix.vl

data class CourierVerificationMeDto(
    val request: CourierVerificationRequestDto?,
    val serviceCityName: String? = null
)
