/*
 * Models a request chat screen as exactly one of three states: loading, an error message, or a
 * content snapshot holding request status, send and phone-visibility flags, grouped items, quick
 * replies and in-progress flags.
 */
package com.selnenix.vl.courier.chat

sealed interface RequestChatUiState {
    data object Loading : RequestChatUiState

    /**
     * Being a data class, it compares by value and can be updated with copy, producing a new state
     * for each changed field.
     */
    data class Content(
        val requestId: Int,
        val counterpartName: String?,
        val actorRole: String,
        val requestStatus: String,
        val isReadOnly: Boolean,
        val canSend: Boolean,
        val recipientPhoneVisible: Boolean,
        val showPhoneCard: Boolean,
        val items: List<GroupedRequestItem>,
        val quickReplies: List<String>,
        val isSending: Boolean,
        val isPhoneVisibilityUpdating: Boolean,
        val focusMessageId: Int?,
        val errorBanner: String?,
    ) : RequestChatUiState

    data class Error(
        val message: String,
    ) : RequestChatUiState
}
