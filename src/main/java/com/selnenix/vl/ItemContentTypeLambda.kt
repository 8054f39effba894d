package com.selnenix.vl

/**
 * Index-based form of contentType; an out-of-range p1 throws from items.
 */
internal class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
