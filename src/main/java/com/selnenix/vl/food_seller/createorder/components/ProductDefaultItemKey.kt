/*
 * Key function that returns null for any item it is given.
 */
package com.selnenix.vl.food_seller.createorder.components

private object ProductDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
