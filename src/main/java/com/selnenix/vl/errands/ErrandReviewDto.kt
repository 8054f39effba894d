/*
 * Holds one review: role, numeric rating, optional comment, author and creation time.
 */
package com.selnenix.vl.errands

data class ErrandReviewDto(
    val id: Int,
    val role: String,
    val rating: Int,
    val comment: String?,
    val authorUserId: Int,
    val createdAt: String?,
)
