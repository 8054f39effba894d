package com.selnenix.vl

/**
 * createdAtLabel is non-null though createdAt is nullable, and only the imageUrls list is kept.
 */
data class CommunityMyPostUi(
    val id: Int,
    val text: String,
    val imageUrls: List<String>,
    val displayMode: String,
    val status: String,
    val statusLabel: String,
    val moderationComment: String?,
    val isAnonymous: Boolean,
    val createdAtLabel: String
)
