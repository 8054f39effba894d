/*
 * Immutable value type for one courier verification request: the applicant's transport and service
 * details, the review outcome, an optional reviewer and lists of attached files and audit entries.
 */
package com.selnenix.vl

/**
 * Fields typed with ? may be null, while files and audit are never null but can be empty; the
 * fields ending in At are plain strings, so parsing them is left to callers.
 */
data class CourierVerificationRequestDto(
    val id: Int,
    val userId: Int,
    val status: String,
    val courierType: String?,
    val transportType: String?,
    val hasThermalBag: Boolean,
    val bicycleModel: String?,
    val carBrand: String?,
    val carModel: String?,
    val carLicensePlate: String?,
    val drivingExperienceYears: Int?,
    val city: String?,
    val serviceCityTimezone: String?,
    val serviceRadiusKm: Int?,
    val maxWeightKg: Int?,
    val commentForModerator: String?,
    val rulesAcceptedAt: String?,
    val submittedAt: String?,
    val reviewedAt: String?,
    val reviewedByUserId: Int?,
    val moderatorComment: String?,
    val rejectionReasonCode: String?,
    val reviewer: CourierVerificationReviewerDto?,
    val files: List<CourierVerificationFileDto>,
    val audit: List<CourierVerificationAuditDto>,
)
