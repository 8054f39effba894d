/*
 * Adapts a per-date content-type function to the index lookup that lazy lists expect.
 */
package com.selnenix.vl.courier.create

import java.time.LocalDate

private class DateItemsContentType(
    private val contentType: (LocalDate) -> Any?,
    private val items: List<LocalDate>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int) = contentType(items[index])
}
