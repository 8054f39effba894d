/*
 * Holds one immutable snapshot of a photo check review: the loaded check, the load, error and
 * submit flags, and whether the reject dialog is shown. A default instance starts with isLoading
 * set to true.
 */
package com.selnenix.vl.courier.dispatch

import com.selnenix.vl.CourierPhotoCheckReviewDto

data class CourierPhotoCheckReviewState(
    val check: CourierPhotoCheckReviewDto? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val isSubmitting: Boolean = false,
    val showRejectDialog: Boolean = false,
)
