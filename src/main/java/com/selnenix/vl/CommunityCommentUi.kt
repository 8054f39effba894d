package com.selnenix.vl

/** Комментарий для отображения в списке. */
data class CommunityCommentUi(
    val id: Int,
    val text: String,
    val author: String,
    val avatarUrl: String?,
    val isMine: Boolean,
    val createdAtLabel: String,
    val isEdited: Boolean
)
