/*
 * Turns a per-date key function into an index-based key lookup over items.
 */
package com.selnenix.vl.courier.create

import java.time.LocalDate

private class DateItemsKey(
    private val key: (LocalDate) -> Any,
    private val items: List<LocalDate>,
) : (Int) -> Any {

    override operator fun invoke(index: Int) = key(items[index])
}
