/*
 * Turns a key function that takes an item into one that takes an index, by reading the item from
 * the captured list.
 */
package com.selnenix.vl.courier.components

class OffersItemsKey(
        private val key: (item: Any?) -> Any?,
        private val items: List<Any?>,) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
