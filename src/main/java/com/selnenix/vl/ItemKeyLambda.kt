package com.selnenix.vl

/**
 * Turns an item-based key into an index-based one; p1 must index items.
 */
internal class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
