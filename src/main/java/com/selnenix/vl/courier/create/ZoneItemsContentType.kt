/*
 * Adapts a per-zone content-type function to an index lookup over the zone list, as lazy lists
 * expect.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

private class ZoneItemsContentType(
    private val contentType: (CourierDeliveryZoneDto) -> Any?,
    private val items: List<CourierDeliveryZoneDto>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int) = contentType(items[index])
}
