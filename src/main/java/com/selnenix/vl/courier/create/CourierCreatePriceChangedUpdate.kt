/*
 * Records that the server's current price differs from the one shown, which ends submission and
 * refreshes the zone list.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

internal class CourierCreatePriceChangedUpdate(
    private val model: CourierCreateViewModel,
    private val latestZones: List<CourierDeliveryZoneDto>,
    private val latestPrice: Int,
    private val displayedPrice: Int?,
) {
    fun run() {
        // quotedDeliveryPrice takes the new price, so the next submit is compared against it
        // instead of the stale value.
        model.uiState = model.uiState.copy(
            isSubmitting = false,
            availableZones = latestZones,
            priceChangedToTokens = latestPrice,
            priceChangedFromTokens = displayedPrice,
            quotedDeliveryPrice = latestPrice,
        )
    }
}
