/*
 * Turns the create-request result into UI state. Success ends submission and emits a navigation
 * event carrying the new request id. A failure whose body holds a server minimum lead time
 * reschedules the selection instead of showing an error. Any other failure shows a message.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierRequestDetailDto
import java.time.ZoneId

internal class CourierCreateRequestResultUpdate(
    private val createResult: Result<CourierRequestDetailDto>,
    private val model: CourierCreateViewModel,
) {
    fun run() {
        createResult.getOrNull()?.let { detail ->
            model.uiState = model.uiState.copy(isSubmitting = false)
            model._events.trySend(CourierCreateEvent.NavigateToRequest(detail.id))
        }
        createResult.exceptionOrNull()?.let { err ->
            val httpErr = err as? CourierMobileApiHttpException
            // Only HTTP errors can yield a minimum lead. Other throwables pass a null body and
            // fall through to the generic error branch.
            val serverMin = courierCreateParseServerMinLeadMinutes(httpErr?.responseBody)
            if (serverMin != null) {
                val m = serverMin.coerceAtLeast(0)
                // ZoneId.of throws if the stored timezone id is not valid.
                val zone = ZoneId.of(model.uiState.serviceCityTimezone)
                // Five minutes past the earliest allowed time leaves slack before the user
                // resubmits. For example, with m = 30 the selection becomes the time
                // courierCreateMinScheduledDateTime returns for a 30-minute lead, plus five
                // minutes.
                val corrected = courierCreateMinScheduledDateTime(zone, m).plusMinutes(5)
                val nextDate = corrected.toLocalDate()
                val nextTime = corrected.toLocalTime()
                model.uiState = model.uiState.copy(
                    pointMinLeadMinutes = m,
                    selectedDate = nextDate,
                    selectedTime = nextTime,
                    isSubmitting = false,
                    scheduleAdjustedMessage =
                        "Время скорректировано — минимум $m минут от текущего момента",
                )
            } else {
                model.uiState = model.uiState.copy(
                    isSubmitting = false,
                    submitError = CourierErrorUi.message(model.getApplication(), err),
                )
            }
        }
    }
}
