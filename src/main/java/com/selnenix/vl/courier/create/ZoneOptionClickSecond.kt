/*
 * Behaves like ZoneOptionClick: invoking it reports its zone's id to the onSelect callback.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

private class ZoneOptionClickSecond(
    private val onSelect: (Int) -> Unit,
    private val zone: CourierDeliveryZoneDto,
) : () -> Unit {

    override fun invoke() {
        onSelect(zone.id)
    }
}
