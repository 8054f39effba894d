/*
 * Holds one community post for moderation, with its city, status, moderator comment and author.
 */
package com.selnenix.vl

/**
 * Carries both the nullable single imageUrl and the imageUrls list; createdAt may be null.
 */
data class CommunityModerationPostDto(
    val id: Int,
    val cityId: Int,
    val cityName: String,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val status: String,
    val moderationComment: String?,
    val createdAt: String?,
    val author: CommunityAuthorDto
)
