/*
 * Index-based content-type lookup: invoke reads the task at index from items and passes it to
 * contentType.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierTaskDto

private class IndexedItemContentTypeAlt(
    private val contentType: (CourierTaskDto) -> Any?,
    private val items: List<CourierTaskDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
