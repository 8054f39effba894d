/*
 * Undoes a failed optimistic send by removing the placeholder message, rebuilding the grouped list
 * and showing the error.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import com.selnenix.vl.CourierErrorUi

internal fun CityChatViewModel.applySendTextFailure(error: Throwable, optimisticId: Int) {
    val app = getApplication<Application>()
    // The placeholder is removed before the state check, so it is dropped even when the screen is
    // not showing content.
    optimisticMessages = optimisticMessages.filterNot { it.id == optimisticId }
    val gItems = buildGroupedItems(allMessages, optimisticMessages)
    val state = _uiState.value as? CityChatUiState.Content ?: return
    // This is null when the rebuilt list has no unread separator.
    val sepKey =
        gItems.firstOrNull { it is GroupedChatItem.UnreadSeparator }?.listKey
    _uiState.value = state.copy(
        items = gItems,
        isSending = false,
        errorBanner = CourierErrorUi.message(app, error),
        firstUnreadKey = sepKey,
    )
}
