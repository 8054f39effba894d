package com.selnenix.vl.food_seller.createorder.components

import com.selnenix.vl.CourierDeliveryZoneDto

/**
 * Click handler for a whole zone row. It sends the same zone id as the radio action.
 */
private class ZoneRowClickAction(
    private val onSelect: (Int) -> Unit,
    private val zone: CourierDeliveryZoneDto,
) : () -> Unit {
    override fun invoke() {
        onSelect(zone.id)
    }
}
