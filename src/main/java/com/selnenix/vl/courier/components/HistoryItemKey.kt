/*
 * Turns a key function that takes an index and a row into a lookup by index, fetching the row from
 * items.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierRequestSummaryDto

internal class HistoryItemKey(
    private val key: (Int, CourierRequestSummaryDto) -> Any,
    private val items: List<CourierRequestSummaryDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
