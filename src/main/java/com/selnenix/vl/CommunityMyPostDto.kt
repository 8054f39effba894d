/*
 * A post record with its status and moderation comment but without the city or author fields
 * carried for moderation.
 */
package com.selnenix.vl

data class CommunityMyPostDto(
    val id: Int,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val status: String,
    val moderationComment: String?,
    val createdAt: String?
)
