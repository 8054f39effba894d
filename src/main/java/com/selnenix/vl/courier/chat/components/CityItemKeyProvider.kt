package com.selnenix.vl.courier.chat.components

import com.selnenix.vl.courier.chat.GroupedChatItem

/**
 * Looks up the item at a list index and returns the caller's key for it.
 */
internal class CityItemKeyProvider(
    private val key: (item: GroupedChatItem) -> Any,
    private val items: List<GroupedChatItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
