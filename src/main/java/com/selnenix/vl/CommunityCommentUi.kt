package com.selnenix.vl

/** Комментарий для отображения в списке. */
data class CommunityCommentUi(
    val id: Int,
    val text: String,
    val authorName: String,
    val avatarUrl: String?,
    val isMine: Boolean,
    val dateText: String,
    val isEdited: Boolean
)
