/*
 * Holds a courier user's profile: only id is non-null, and every other field may be null.
 */
package com.selnenix.vl

data class CourierProfileUserDto(
    val id: Int,
    val phone: String?,
    val firstName: String?,
    val lastName: String?,
    val patronymic: String?,
    val fullName: String?,
    val serviceCityId: Int?,
    val serviceCityName: String?
)
