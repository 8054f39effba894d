/*
 * Applies a failed zone and price quote fetch to the UI state by ending submission and showing a
 * readable error message.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierErrorUi

internal class CourierCreateQuoteErrorUpdate(
    private val model: CourierCreateViewModel,
    private val err: Throwable,
) {
    fun run() {
        model.uiState = model.uiState.copy(
            isSubmitting = false,
            submitError = CourierErrorUi.message(model.getApplication(), err),
        )
    }
}
