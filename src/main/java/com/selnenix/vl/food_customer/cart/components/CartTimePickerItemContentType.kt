/*
 * Maps a list index to the content type of the time at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import java.time.LocalTime

class CartTimePickerItemContentType(private val contentType: (LocalTime) -> Any?, private val items: List<LocalTime>) : Function1<Int, Any?> {
    /**
     * Runs the given contentType function on the time found at that index.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
