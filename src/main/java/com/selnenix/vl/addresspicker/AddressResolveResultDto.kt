/*
 * Server answer to resolving one address: coordinates, precision, and whether a manual pin or
 * confirmation is still needed.
 */
package com.selnenix.vl.addresspicker

data class AddressResolveResultDto(
    val available: Boolean,
    val found: Boolean,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val precision: String,
    val requiresManualPin: Boolean,
    val requiresConfirmation: Boolean,
    val houseVerified: Boolean? = null,
)
