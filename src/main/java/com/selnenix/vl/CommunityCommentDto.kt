/*
 * Holds one community comment with its status, nullable timestamps, edit flags and a nested author
 * record.
 */
package com.selnenix.vl

data class CommunityCommentDto(
    val id: Int,
    val text: String,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val isMine: Boolean,
    val canEdit: Boolean,
    val editExpiresAt: String?,
    val isEdited: Boolean,
    val author: CommunityAuthorDto
)
