/*
 * Turns an index into the content type of items[i], and an out-of-range index throws.
 */
package com.selnenix.vl.food_seller.products.components

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
