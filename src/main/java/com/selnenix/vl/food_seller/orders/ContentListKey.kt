/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.selnenix.vl.food_seller.orders

internal class ContentListKey(
    private val key: (OrderCardUi) -> Any,
    private val items: List<OrderCardUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
