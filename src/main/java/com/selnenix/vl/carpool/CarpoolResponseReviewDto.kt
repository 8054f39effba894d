/*
 * One review with a role, an integer rating, and a nullable author id and name.
 */
package com.selnenix.vl.carpool

data class CarpoolResponseReviewDto(
    val id: Long,
    val role: String,
    val rating: Int,
    val authorId: Long?,
    val authorName: String?
)
