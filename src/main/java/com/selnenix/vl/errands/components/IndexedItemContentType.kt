/*
 * Content-type function for indexed rows; every index gets null, after items[index] checks bounds.
 */
package com.selnenix.vl.errands.components

internal class IndexedItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
