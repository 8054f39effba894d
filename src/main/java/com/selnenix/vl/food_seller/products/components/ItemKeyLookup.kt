/*
 * Turns an index into the key of items[i], and an out-of-range index throws.
 */
package com.selnenix.vl.food_seller.products.components

class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
