/*
 * Gives the lazy list a content type for each row; every index yields null.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierRequestSummaryDto

internal class HistoryItemContentType(
    private val items: List<CourierRequestSummaryDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the row first still throws for an index outside items.
        return items[index].let {
            null
        }
    }
}
