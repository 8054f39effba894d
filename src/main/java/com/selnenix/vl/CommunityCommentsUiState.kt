package com.selnenix.vl

import androidx.compose.ui.text.input.TextFieldValue

/** Состояние экрана комментариев. */
data class CommunityCommentsUiState(
    val postId: Int = 0,
    val postText: String = "",
    val postAuthor: String = "",
    val comments: List<CommunityCommentUi> = emptyList(),
    val draftField: TextFieldValue = TextFieldValue(),
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val isReadOnly: Boolean = false,
    val error: String? = null,
    val focusCommentId: Int = 0
)
