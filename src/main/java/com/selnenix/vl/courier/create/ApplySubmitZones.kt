package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto

/**
 * Применяет актуальный список зон и ошибку предпросмотра выбранной зоны при отправке заявки.
 */
suspend fun CourierCreateViewModel.applySubmitZones(latestSelectedZone: CourierDeliveryZoneDto, latestZones: List<CourierDeliveryZoneDto>) {
    // Ends submitting; a null preview error clears the previous submit error.
    uiState = uiState.copy(availableZones = latestZones, isSubmitting = false, submitError = latestSelectedZone.previewError)
}
