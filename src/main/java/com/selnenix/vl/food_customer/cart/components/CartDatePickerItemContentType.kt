/*
 * Maps a list index to the content type of the date at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import java.time.LocalDate

class CartDatePickerItemContentType(private val contentType: (LocalDate) -> Any?, private val items: List<LocalDate>) : Function1<Int, Any?> {
    /**
     * Runs the given contentType function on the date found at that index.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
