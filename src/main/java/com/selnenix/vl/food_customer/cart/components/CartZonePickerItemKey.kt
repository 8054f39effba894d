/*
 * Maps a list index to the key of the delivery zone at that index.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.CourierDeliveryZoneDto

class CartZonePickerItemKey(private val key: (CourierDeliveryZoneDto) -> Any?, private val items: List<CourierDeliveryZoneDto>) : Function1<Int, Any?> {
    /**
     * Runs the given key function on the zone found at that index. An index outside items throws.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
