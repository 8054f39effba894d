/*
 * Data holder for a guest record: numeric id, nullable name parts, a full name and car details.
 */
package com.selnenix.vl

data class KppGuestDto(
    val id: Int,
    val firstName: String?,
    val lastName: String?,
    val middleName: String?,
    val fullName: String?,
    val carMake: String?,
    val carModel: String?,
    val carPlate: String?
)
