package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.chat.GroupedChatItem

/**
 * Chooses what to draw from the item's type: a date chip, an unread-count chip, or a message
 * bubble. Only message bubbles receive onPhotoClick.
 */
internal class CityItemContent(
    private val items: List<GroupedChatItem>,
    private val onPhotoClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is GroupedChatItem.DateSeparator -> DateChip(label = item.dateLabel)
            is GroupedChatItem.UnreadSeparator -> UnreadSeparatorChip(count = item.unreadCount)
            is GroupedChatItem.CityMessage -> CityChatBubble(
                item = item,
                onPhotoClick = onPhotoClick,
            )
        }
    }
}
