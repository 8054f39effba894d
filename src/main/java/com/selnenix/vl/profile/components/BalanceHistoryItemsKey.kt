/*
 * Adapts an item key function into a lookup by list position.
 */
package com.selnenix.vl.profile.components

class BalanceHistoryItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
