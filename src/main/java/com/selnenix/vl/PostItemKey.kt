/*
 * Maps a list index to the key of that snapshot item.
 */
package com.selnenix.vl

private class PostItemKey(
    private val itemKey: (Any?) -> Any?,
    private val itemsSnapshot: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = itemKey(itemsSnapshot[idx])
}
