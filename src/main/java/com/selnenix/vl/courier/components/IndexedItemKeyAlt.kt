/*
 * Index-based key lookup that fetches the task at index from items and applies key to it.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierTaskDto

private class IndexedItemKeyAlt(
    private val key: (CourierTaskDto) -> Any,
    private val items: List<CourierTaskDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
