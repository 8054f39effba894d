/*
 * Immutable snapshot of a courier photo check: its steps, deadline, review outcome and server
 * clock offset.
 */
package com.selnenix.vl

/**
 * Only isOnline has a default (false), so every other field must be passed.
 */
data class CourierPhotoCheckDto(
    val status: String,
    val checkId: Int?,
    val trigger: String?,
    val requiredSteps: List<String>,
    val uploadedSteps: List<String>,
    val transportType: String?,
    val deadlineAt: String?,
    val overdue: Boolean,
    val submittedAt: String?,
    val rejectReason: String?,
    val lastPassedAt: String?,
    val timeLimitMinutes: Int,
    val isOnline: Boolean = false,
    val serverClockOffsetMs: Long,
)
