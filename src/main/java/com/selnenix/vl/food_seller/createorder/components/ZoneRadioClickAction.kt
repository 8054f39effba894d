package com.selnenix.vl.food_seller.createorder.components

import com.selnenix.vl.CourierDeliveryZoneDto

/**
 * Click handler for a zone's radio button that passes the captured zone's id to onSelect.
 */
private class ZoneRadioClickAction(
    private val onSelect: (Int) -> Unit,
    private val zone: CourierDeliveryZoneDto,
) : () -> Unit {
    override fun invoke() {
        onSelect(zone.id)
    }
}
