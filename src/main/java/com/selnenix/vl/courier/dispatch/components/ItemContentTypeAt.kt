/*
 * Turns a content-type function that works on items into a lookup by list index.
 */
package com.selnenix.vl.courier.dispatch.components

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
