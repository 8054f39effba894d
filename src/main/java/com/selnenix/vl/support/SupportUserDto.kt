/*
 * Immutable data record for one user; avatar URL and city name may be null.
 */
package com.selnenix.vl.support

data class SupportUserDto(
    val id: Int,
    val name: String,
    val phone: String,
    val avatarUrl: String?,
    val serviceCityName: String?,
)
