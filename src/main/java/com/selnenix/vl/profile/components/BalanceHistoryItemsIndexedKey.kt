/*
 * Turns an (index, item) key function into a lookup by list position.
 */
package com.selnenix.vl.profile.components

class BalanceHistoryItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
