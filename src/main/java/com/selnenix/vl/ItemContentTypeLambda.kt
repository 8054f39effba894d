package com.selnenix.vl

/**
 * Index-based form of contentType; an out-of-range index throws from items.
 */
internal class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
