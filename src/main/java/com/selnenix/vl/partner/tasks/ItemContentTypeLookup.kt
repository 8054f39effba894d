/*
 * Wraps a per-item content-type function as a lookup by list index over a fixed list.
 */
package com.selnenix.vl.partner.tasks

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
