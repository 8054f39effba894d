/*
 * Folds a loaded zone price list into uiState: success picks the zone and its quoted price, while
 * failure clears the zones and the selection and marks the price unavailable. The resolved zone
 * wins unless the current choice fits the address; otherwise the current choice is kept, and for a
 * profile address the profile's zone is used last.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierPointZonesDto
import kotlin.Result

/**
 * Применяет результат загрузки прайса зон доставки в состояние.
 * Сообщение о недоступности адреса строит [courierCreateZoneUnavailableMessage].
 */
suspend fun CourierCreateViewModel.applyDeliveryPriceResult(result: Result<CourierPointZonesDto>) {
    result.onSuccess { dto ->
        val zones = dto.items
        // Ids missing from the new list are dropped, so stale ids never survive a reload.
        val selectedZoneId = uiState.selectedZoneId?.takeIf { id -> zones.any { it.id == id } }
        val resolvedZoneId = dto.resolvedZoneId?.takeIf { id -> zones.any { it.id == id } }
        val selectedZone = zones.firstOrNull { selectedZoneId != null && it.id == selectedZoneId }
        // Example: if the selected zone has addressFit "allowed", the resolved id is skipped and
        // the selection stays.
        val resolvedZoneConfirmedByAddress = selectedZone?.addressFit == "allowed"
        // Зона по адресу заменяет выбранную, если адрес не подтверждает выбранную зону.
        val effectiveSelectedZoneId = resolvedZoneId
                ?.takeUnless { resolvedZoneConfirmedByAddress }
            ?: selectedZoneId
            ?: if (uiState.addressFromProfile) {
                authRepository.getCurrentProfile()?.deliveryZoneId
                    ?.takeIf { id -> zones.any { it.id == id } }
            } else {
                null
            }
        val zoneUnavailable = courierCreateZoneUnavailableMessage(dto, zones)
        // Without a matching zone, the quote falls back to basePriceTokens and priceUnavailable
        // stays false.
        val selectedPriceZone = zones.firstOrNull { effectiveSelectedZoneId != null && it.id == effectiveSelectedZoneId }
        uiState = uiState.copy(
            availableZones = zones,
            selectedZoneId = effectiveSelectedZoneId,
            priceLoading = false,
            quotedDeliveryPrice = selectedPriceZone?.previewPriceTokens ?: dto.basePriceTokens,
            priceUnavailable = selectedPriceZone?.previewError?.isNotBlank() == true,
            zoneUnavailableMessage = zoneUnavailable,
        )
    }
    result.exceptionOrNull()?.let {
        uiState = uiState.copy(
            availableZones = emptyList(),
            selectedZoneId = null,
            priceLoading = false,
            quotedDeliveryPrice = null,
            priceUnavailable = true,
        )
    }
}
