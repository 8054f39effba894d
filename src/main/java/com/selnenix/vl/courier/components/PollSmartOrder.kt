/*
 * Polls the order through the supplied fetch on the IO dispatcher and writes results into Compose
 * state. While busy is set, both the fetch and the state write are skipped, so an in-progress
 * submit is not overwritten.
 */
package com.selnenix.vl.courier.components

import androidx.compose.runtime.MutableState
import com.selnenix.vl.SmartOrderDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Refreshes the order every 8 seconds until it is gone, delivered or canceled.
internal suspend fun pollSmartOrder(
    courier: Boolean,
    order: MutableState<SmartOrderDto?>,
    busy: MutableState<Boolean>,
    fetchOrder: (Int, String, Boolean) -> SmartOrderDto?,
    userId: Int,
    code: String,
) {
    if (courier) order.value = null
    while (true) {
        if (!busy.value) {
            try {
                val dto = withContext(Dispatchers.IO) {
                    fetchOrder(userId, code, courier)
                }
                // Busy is checked again because it may have been set while the request was
                // running.
                if (!busy.value) {
                    if (dto == null) {
                        order.value = null
                    } else if (dto.version >= (order.value?.version ?: 0)) {
                        // Older versions are ignored: with stored version 5, a fetched version 4
                        // is dropped, while 5 or 6 replaces it.
                        order.value = dto
                    }
                }
                if (dto == null || dto.state in setOf("delivered", "canceled")) {
                    return
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops with its scope.
                throw e
            } catch (e: Exception) {
                // Other failures keep polling; in courier mode the shown order is cleared.
                if (courier) order.value = null
            }
        }
        delay(8_000)
    }
}
