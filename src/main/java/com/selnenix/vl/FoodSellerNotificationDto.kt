package com.selnenix.vl

/**
 * One entry of the seller notifications inbox. entityType/entityId name the order or product the
 * entry opens; isRead is true once the server has a read time for it.
 */
data class FoodSellerNotificationDto(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val entityType: String?,
    val entityId: Int?,
    val deepLink: String?,
    val createdAt: String?,
    val isRead: Boolean,
)
