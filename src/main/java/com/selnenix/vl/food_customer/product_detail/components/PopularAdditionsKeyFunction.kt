/*
 * Turns a per-item key selector into an index-based one over items.
 */
package com.selnenix.vl.food_customer.product_detail.components

class PopularAdditionsKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
