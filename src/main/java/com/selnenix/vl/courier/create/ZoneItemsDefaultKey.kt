package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

// Default content type of the zone items: none for every item.
private object ZoneItemsDefaultKey : (CourierDeliveryZoneDto) -> Nothing? {

    /**
     * Returning null gives every zone item the same content type.
     */
    override fun invoke(it: CourierDeliveryZoneDto) = null
}
