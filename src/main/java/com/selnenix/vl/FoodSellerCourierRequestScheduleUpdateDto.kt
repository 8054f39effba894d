/*
 * Immutable record of an id and status, with optional schedule, deadline and update-time strings.
 */
package com.selnenix.vl

data class FoodSellerCourierRequestScheduleUpdateDto(
    val id: Int,
    val status: String,
    val scheduledFor: String?,
    val deliveryDeadlineAt: String?,
    val updatedAt: String?
)
