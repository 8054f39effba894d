/*
 * Folds a freshly fetched page of older messages into the view model's message list, rebuilds the
 * grouped items and publishes them in the Content state.
 */
package com.selnenix.vl.courier.chat

import com.selnenix.vl.CourierCityChatMessageDto
import com.selnenix.vl.CourierCityChatPageDto

internal class LoadOlderPageMerge(
    private val page: CourierCityChatPageDto,
    private val model: CityChatViewModel,
) {
    fun merge() {
        val older = page.messages
        val seen = HashSet<Int>()
        val merged = ArrayList<CourierCityChatMessageDto>()
        // Page messages come first, so on a duplicate id the page's copy is kept and the stored
        // one is dropped.
        for (m in older + model.allMessages) {
            if (seen.add(m.id)) merged.add(m)
        }
        model.allMessages = merged.sortedBy { it.id }
        val grouped = model.buildGroupedItems(model.allMessages, model.optimisticMessages)
        // Key of the first unread separator, or null when grouping produced none.
        val desiredKey = grouped.firstOrNull { it is GroupedChatItem.UnreadSeparator }?.listKey
        val cur = model._uiState.value as? CityChatUiState.Content ?: return
        model._uiState.value = cur.copy(
            items = grouped,
            // a short page means the oldest messages have been reached
            isAtOldestPage = older.size < 40,
            oldestLoadedId = model.allMessages.minOfOrNull { it.id },
            isLoadingOlderPage = false,
            firstUnreadKey = desiredKey,
        )
    }
}
