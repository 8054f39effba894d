/*
 * Holds a nullable address, a precision string and nearby address candidates.
 */
package com.selnenix.vl.addresspicker

data class NearbyAddressResultDto(
    val address: String?,
    val precision: String,
    val candidates: List<NearbyAddressDto>
)
