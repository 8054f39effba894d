/*
 * Models the support screen as loading, failed with a message, or showing content.
 */
package com.selnenix.vl.support

sealed interface SupportUiState {
  data object Loading : SupportUiState
  data class Error(val message: String) : SupportUiState
  /**
   * Only me is required; the other fields default to empty, unselected and idle.
   */
  data class Content(
    val me: SupportMeDto,
    val chats: List<SupportChatDto> = emptyList(),
    val selectedChat: SupportChatDetailDto? = null,
    val inputText: String = "",
    val isSending: Boolean = false,
    val isLoadingChat: Boolean = false,
    val error: String? = null,
  ) : SupportUiState
}
