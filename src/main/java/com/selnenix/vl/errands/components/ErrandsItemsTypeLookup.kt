/*
 * Turns a list index into the content type of the item there, which may be null.
 */
package com.selnenix.vl.errands.components

internal class ErrandsItemsTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
