/*
 * Immutable record of one order status change; the previous status, actor and note may be null.
 */
package com.selnenix.vl

data class FoodSellerOrderEventDto(
    val id: Int,
    val fromStatus: String?,
    val toStatus: String,
    val actorUserId: Int?,
    val actorUserName: String?,
    val note: String?,
    val createdAt: String?
)
