/*
 * Maps a list index to the key of the date at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import java.time.LocalDate

class CartDatePickerItemKey(private val key: (LocalDate) -> Any?, private val items: List<LocalDate>) : Function1<Int, Any?> {
    /**
     * Runs the given key function on the date found at that index.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
