/*
 * Ignores the item it is given and returns null for every item.
 */
package com.selnenix.vl.food_seller.orders

internal class ContentListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
