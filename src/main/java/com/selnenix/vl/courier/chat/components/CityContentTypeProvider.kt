package com.selnenix.vl.courier.chat.components

import com.selnenix.vl.courier.chat.GroupedChatItem

/**
 * Looks up the item at a list index and returns its content type, which may be null.
 */
internal class CityContentTypeProvider(
    private val contentType: (item: GroupedChatItem) -> Any?,
    private val items: List<GroupedChatItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
