/*
 * Turns a content-type function that takes an item into one that takes an index, by reading the
 * item from the captured list first.
 */
package com.selnenix.vl.courier.components

class OffersItemsContentType(
        private val contentType: (item: Any?) -> Any?,
        private val items: List<Any?>,) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
