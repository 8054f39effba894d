/*
 * Adapts a per-item content-type function to index lookups over a list.
 */
package com.selnenix.vl.food_seller.news

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
