/*
 * Immutable history entry holding an id, a status and nullable submit, review and reject details.
 */
package com.selnenix.vl

data class CourierPhotoCheckHistoryDto(
    val id: Int,
    val status: String,
    val submittedAt: String?,
    val reviewedAt: String?,
    val rejectReason: String?,
)
