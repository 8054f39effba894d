/*
 * Holds a reviewer's numeric id plus an optional name and phone for a verification request.
 */
package com.selnenix.vl

data class CourierVerificationReviewerDto(
    val id: Int,
    val name: String?,
    val phone: String?,
)
