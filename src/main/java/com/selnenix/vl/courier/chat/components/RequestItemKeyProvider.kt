package com.selnenix.vl.courier.chat.components

import com.selnenix.vl.courier.chat.GroupedRequestItem

/**
 * Returns the caller's key for the item at an index; the index must be in range.
 */
internal class RequestItemKeyProvider(
    private val key: (item: GroupedRequestItem) -> Any,
    private val items: List<GroupedRequestItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
