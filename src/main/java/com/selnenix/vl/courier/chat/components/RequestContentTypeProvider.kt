package com.selnenix.vl.courier.chat.components

import com.selnenix.vl.courier.chat.GroupedRequestItem

/**
 * Returns the caller's content type, possibly null, for the item at an index.
 */
internal class RequestContentTypeProvider(
    private val contentType: (item: GroupedRequestItem) -> Any?,
    private val items: List<GroupedRequestItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
