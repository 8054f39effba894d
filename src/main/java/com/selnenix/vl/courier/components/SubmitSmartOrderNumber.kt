/*
 * Sends the typed number with the version the user saw, on the IO dispatcher. Success stores the
 * returned order and closes editing. Failures leave the input and set an error message.
 */
package com.selnenix.vl.courier.components

import androidx.compose.runtime.MutableState
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.SmartOrderDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitSmartOrderNumber(
    submitNumber: (Int, String, String, Int) -> SmartOrderDto?,
    userId: Int,
    code: String,
    current: SmartOrderDto,
    number: MutableState<String>,
    order: MutableState<SmartOrderDto?>,
    editing: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null result also replaces the order.
        order.value = withContext(Dispatchers.IO) {
            submitNumber(userId, code, number.value, current.version)
        }
        number.value = ""
        editing.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: CourierMobileApiHttpException) {
        // A 409 response means the version no longer matches, and it gets its own message.
        error.value = if (e.code == 409) {
            "Доставка изменилась. Проверьте номер и повторите."
        } else {
            "Проверьте номер заказа и повторите."
        }
    } catch (e: Exception) {
        error.value = "Не удалось передать номер. Проверьте соединение и повторите."
    } finally {
        // Busy is released on every outcome, including cancellation.
        busy.value = false
    }
}
