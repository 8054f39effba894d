/*
 * Holds one courier review with rating, optional comment, timestamp and author name.
 */
package com.selnenix.vl.errands

data class ErrandCourierReviewDto(
    val id: Int,
    val rating: Int,
    val comment: String?,
    val createdAt: String?,
    val publicCode: String?,
    val authorName: String,
)
