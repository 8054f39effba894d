/*
 * Maps a list index to the content type of the delivery zone at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.CourierDeliveryZoneDto

class CartZonePickerItemContentType(private val contentType: (CourierDeliveryZoneDto) -> Any?, private val items: List<CourierDeliveryZoneDto>) : Function1<Int, Any?> {
    /**
     * Runs the given contentType function on the zone found at that index. An index outside items
     * throws.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
