/*
 * Marks the point unavailable and ends submission, showing the point's note, else its label, else
 * a default text; the submit error uses only the note or the default.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierPointDetailDto

/** Применяет актуальное состояние точки, ставшей недоступной при отправке заявки. */
suspend fun CourierCreateViewModel.applyLatestPointState(latestPoint: CourierPointDetailDto) {
    val availabilityText = latestPoint.availabilityNote
        ?: latestPoint.availabilityLabel
        ?: "Точка стала недоступна"
    uiState = uiState.copy(
        pointInfo = latestPoint,
        pointAvailable = false,
        pointAvailabilityMessage = availabilityText,
        isSubmitting = false,
        submitError = latestPoint.availabilityNote ?: "Точка стала недоступна",
    )
}
