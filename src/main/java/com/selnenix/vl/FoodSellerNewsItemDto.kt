/*
 * One seller news entry: title, body, preview, optional image, read state, string timestamps and
 * owner ids.
 */
package com.selnenix.vl

data class FoodSellerNewsItemDto(
    val id: Int,
    val title: String,
    val body: String,
    val preview: String,
    val imageUrl: String?,
    val isRead: Boolean,
    val readAt: String?,
    val publishedAt: String?,
    val createdAt: String?,
    val organizationId: Int,
    val storefrontId: Int,
    val pointId: Int,
)
