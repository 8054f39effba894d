/*
 * Carries one news item and its read state; the image and timestamps may be null.
 */
package com.selnenix.vl

data class CourierNewsItemDto(
    val id: Int,
    val title: String,
    val body: String,
    val preview: String,
    val imageUrl: String?,
    val isRead: Boolean,
    val readAt: String?,
    val publishedAt: String?,
    val createdAt: String?,
)
