/*
 * Describes a created courier request; its share link defaults to null.
 */
package com.selnenix.vl

data class FoodSellerCreatedCourierRequestDto(
    val id: Int,
    val publicCode: String,
    val shareLink: DeliveryShareLinkDto? = null,
)
