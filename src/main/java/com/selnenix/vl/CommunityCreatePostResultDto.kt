package com.selnenix.vl

/**
 * Результат создания поста сообщества.
 */
data class CommunityCreatePostResultDto(
    val id: Int,
    val status: String,
    val displayMode: String,
    val createdAt: String?
)
