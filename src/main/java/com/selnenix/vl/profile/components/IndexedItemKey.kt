/*
 * Turns an (index, item) key function into an index-only one by fetching items[index].
 */
package com.selnenix.vl.profile.components

private class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
