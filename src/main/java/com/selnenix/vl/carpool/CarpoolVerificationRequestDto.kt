/*
 * Describes one verification request: a status held as a string, optional car and review details,
 * and a list of files that is never null.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationRequestDto(
    val id: Long,
    val userId: Long,
    val status: String,
    val carBrand: String?,
    val carModel: String?,
    val licensePlate: String?,
    val drivingExperienceYears: Int?,
    val rulesAcceptedAt: String?,
    val moderatorComment: String?,
    val rejectionReasonCode: String?,
    val submittedAt: String?,
    val files: List<CarpoolVerificationFileDto>
)
