/*
 * Looks up an item's content type by its position in items.
 */
package com.selnenix.vl.profile.components

class BalanceHistoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
