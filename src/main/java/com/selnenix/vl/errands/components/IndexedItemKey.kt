/*
 * Builds a lazy-row key by passing each index and its item to key.
 */
package com.selnenix.vl.errands.components

internal class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
