/*
 * Key function for zone items that returns null for every input.
 */
package com.selnenix.vl.food_seller.createorder.components

private object ZoneDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
