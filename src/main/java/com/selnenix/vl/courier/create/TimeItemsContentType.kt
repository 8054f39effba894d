/*
 * Adapts a per-time content-type function to the index lookup that lazy lists expect.
 */
package com.selnenix.vl.courier.create

import java.time.LocalTime

private class TimeItemsContentType(
    private val contentType: (LocalTime) -> Any?,
    private val items: List<LocalTime>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int) = contentType(items[index])
}
