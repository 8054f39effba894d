/*
 * Holds a user's id, name, phone and whether they are a verified driver.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationModerationUserDto(
    val id: Long,
    val name: String,
    val phone: String,
    val driverVerified: Boolean
)
