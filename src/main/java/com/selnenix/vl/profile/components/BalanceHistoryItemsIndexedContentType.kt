/*
 * Maps a list position to a content type, which is always null.
 */
package com.selnenix.vl.profile.components

class BalanceHistoryItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item, but no item has a content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
