/*
 * Click handler that places its whole zone object into the previewZone state, replacing any
 * previously previewed zone.
 */
package com.selnenix.vl.courier.create

import androidx.compose.runtime.MutableState

import com.selnenix.vl.CourierDeliveryZoneDto

private class ZonePreviewClick(
    private val zone: CourierDeliveryZoneDto,
    private val previewZone: MutableState<CourierDeliveryZoneDto?>,
) : () -> Unit {

    override fun invoke() {
        previewZone.value = zone
    }
}
