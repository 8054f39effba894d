/*
 * Carries one courier photo check as an immutable record, with its status, string timestamps, and
 * lists of file and history entries.
 */
package com.selnenix.vl

/**
 * The phone, transport type, timestamps, reviewer name and reject reason may all be null.
 */
data class CourierPhotoCheckReviewDto(
    val id: Int,
    val courierUserId: Int,
    val courierName: String,
    val courierPhone: String?,
    val status: String,
    val trigger: String,
    val transportType: String?,
    val requestedAt: String?,
    val submittedAt: String?,
    val reviewedAt: String?,
    val reviewedByName: String?,
    val rejectReason: String?,
    val serviceCityTimezone: String,
    val files: List<CourierPhotoCheckFileDto>,
    val history: List<CourierPhotoCheckHistoryDto>,
)
