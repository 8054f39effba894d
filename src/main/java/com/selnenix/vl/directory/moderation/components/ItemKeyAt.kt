/*
 * Maps an index to its item's key; an out-of-range index throws.
 */
package com.selnenix.vl.directory.moderation.components

internal class ItemKeyAt(
    private val items: List<Any?>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
