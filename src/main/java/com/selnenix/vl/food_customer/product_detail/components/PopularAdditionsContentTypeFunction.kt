/*
 * Turns a per-item content-type selector into an index-based one by looking the item up in items.
 */
package com.selnenix.vl.food_customer.product_detail.components

class PopularAdditionsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
