/*
 * Holds one delivery review with its rating, optional comment and author name.
 */
package com.selnenix.vl

data class CourierDeliveryReviewDto(
    val id: Int,
    val rating: Int,
    val comment: String?,
    val createdAt: String?,
    val requestId: Int?,
    val publicCode: String?,
    val authorName: String
)
