/*
 * Adapts a per-task content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierTaskDto

private class IndexedItemContentType(
    private val contentType: (CourierTaskDto) -> Any?,
    private val items: List<CourierTaskDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
