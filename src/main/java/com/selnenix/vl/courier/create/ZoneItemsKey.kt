/*
 * Turns a per-zone key function into an index-based key lookup; an out-of-range index throws from
 * the list.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

private class ZoneItemsKey(
    private val key: (CourierDeliveryZoneDto) -> Any,
    private val items: List<CourierDeliveryZoneDto>,
) : (Int) -> Any {

    override operator fun invoke(index: Int) = key(items[index])
}
