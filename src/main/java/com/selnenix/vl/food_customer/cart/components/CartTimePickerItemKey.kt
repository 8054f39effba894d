/*
 * Maps a list index to the key of the time at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import java.time.LocalTime

class CartTimePickerItemKey(private val key: (LocalTime) -> Any?, private val items: List<LocalTime>) : Function1<Int, Any?> {
    /**
     * Runs the given key function on the time found at that index.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
