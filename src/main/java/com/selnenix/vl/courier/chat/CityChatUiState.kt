/*
 * Models the city chat screen as one of three states: still loading, failed with a message, or
 * loaded content that bundles the grouped messages with paging, sending, photo-upload and
 * push-toggle progress.
 */
package com.selnenix.vl.courier.chat

import android.net.Uri

sealed interface CityChatUiState {

    data class Content(
        val cityName: String?,
        val participantCount: Int,
        val onlineCount: Int,
        val typingUserNames: List<String>,
        val pushEnabled: Boolean,

        val items: List<GroupedChatItem>,

        val isAtOldestPage: Boolean,
        val oldestLoadedId: Int?,
        val isLoadingOlderPage: Boolean,

        val isSending: Boolean,
        val isPushUpdating: Boolean,

        val pendingPhotoUri: Uri?,
        val isPhotoUploading: Boolean,

        val errorBanner: String?,

        val firstUnreadKey: String?,
    ) : CityChatUiState

    data object Loading : CityChatUiState

    /**
     * Holds only the message text, so any previously loaded items, paging position or pending
     * photo are not carried in this state.
     */
    data class Error(val message: String) : CityChatUiState
}
