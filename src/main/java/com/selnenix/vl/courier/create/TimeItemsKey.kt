/*
 * Turns a per-time key function into an index-based key lookup over items.
 */
package com.selnenix.vl.courier.create

import java.time.LocalTime

private class TimeItemsKey(
    private val key: (LocalTime) -> Any,
    private val items: List<LocalTime>,
) : (Int) -> Any {

    override operator fun invoke(index: Int) = key(items[index])
}
