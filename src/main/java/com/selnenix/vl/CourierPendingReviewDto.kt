/*
 * Immutable value with pending-review flags and a nullable pending request id.
 */
package com.selnenix.vl

data class CourierPendingReviewDto(
    val hasPendingReview: Boolean,
    val pendingReviewRequestId: Int?,
    val canCreateNewRequest: Boolean,
)
