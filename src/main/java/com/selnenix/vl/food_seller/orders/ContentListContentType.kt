/*
 * Maps a list index to the content type of the item at that index in items.
 */
package com.selnenix.vl.food_seller.orders

internal class ContentListContentType(
    private val contentType: (OrderCardUi) -> Any?,
    private val items: List<OrderCardUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
