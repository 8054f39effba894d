/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.selnenix.vl.courier.components

object OffersItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
