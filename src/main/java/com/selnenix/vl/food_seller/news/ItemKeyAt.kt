/*
 * Index-to-key adapter: applies key to items[index]; bad indexes throw.
 */
package com.selnenix.vl.food_seller.news

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
