/*
 * Carries one page of seller notifications, plus totals used for paging.
 */
package com.selnenix.vl

data class FoodSellerNotificationsPageDto(
    val items: List<FoodSellerNotificationDto>,
    val total: Int,
    val unreadCount: Int,
    val hasMore: Boolean,
)
