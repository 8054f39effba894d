package com.selnenix.vl

/**
 * Turns an item-based key into an index-based one; index must lie within items.
 */
internal class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
