package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

/**
 * The selected zone has a preview error at submit time: the fresh zones are shown with that error.
 */
internal class CourierCreatePreviewErrorUpdate(
    private val model: CourierCreateViewModel,
    private val selectedZone: CourierDeliveryZoneDto,
    private val zones: List<CourierDeliveryZoneDto>,
) {
    suspend fun run() = model.applySubmitZones(selectedZone, zones)
}
