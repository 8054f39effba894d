package com.selnenix.vl

import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Defaults describe a new, non-anonymous, non-official post with no images and comments on.
 * Category defaults to "info"; expiresAt and pinnedUntil default to empty strings, not null.
 */
data class CommunityCreatePostUiState(
    // Содержимое поста
    val textField: TextFieldValue = TextFieldValue(""),
    // Анонимность публикации
    val isAnonymous: Boolean = false,
    // Разрешение на официальную публикацию
    val canPublishOfficial: Boolean = false,
    // Разрешение закреплять официальные посты
    val canPinOfficial: Boolean = false,
    // Разрешение отправлять push по официальному посту
    val canSendOfficialPush: Boolean = false,
    // Официальная публикация
    val isOfficial: Boolean = false,
    val officialTitle: String = "",
    val officialCategory: String = "info",
    val commentsEnabled: Boolean = true,
    val isPinned: Boolean = false,
    val sendPush: Boolean = false,
    val expiresAt: String = "",
    val pinnedUntil: String = "",
    // Активные стили текста
    val boldActive: Boolean = false,
    val italicActive: Boolean = false,
    val underlineActive: Boolean = false,
    val imageUris: List<Uri> = emptyList(),
    val isSubmitting: Boolean = false,
    val authRequired: Boolean = false,
    val errorMessage: String? = null,
)
