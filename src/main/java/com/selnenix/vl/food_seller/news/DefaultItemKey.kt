/*
 * Key lambda giving null for every item, ignoring its argument.
 */
package com.selnenix.vl.food_seller.news

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
