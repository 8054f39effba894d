/*
 * Admits a courier point at most once: open fetches it and calls onAllowed when the id matches and
 * it is available, active and dispatch-capable, otherwise it passes a message to onDenied. Flags
 * drop overlapping or repeated calls until reset.
 */
package com.selnenix.vl.courier.points

import com.selnenix.vl.CourierPointDetailDto
import java.util.concurrent.CancellationException

class CourierPointOpenGate(
    private val fetch: suspend (Int) -> CourierPointDetailDto,
    private val onAllowed: (CourierPointDetailDto) -> Unit,
    private val onDenied: (String) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private var admitted = false
    private var busy = false
    private var deniedId: Int? = null
    private var deniedMessage = ""
    private var deniedAt = 0L

    // Clears the admission and the cached denial so the next open fetches again; busy is left as
    // it is.
    fun reset() {
        admitted = false
        deniedId = null
    }

    suspend fun open(id: Int) {
        if (busy || admitted) return
        val lastDeniedId = deniedId
        // A point denied within the last 3 seconds is denied again without a new fetch.
        if (lastDeniedId == id && clock() - deniedAt in 0..3000) {
            onDenied(deniedMessage)
            return
        }
        busy = true
        try {
            val item = fetch(id)
            if (item.id != id || !item.isAvailable || !item.isActive || !item.supportsCourierDispatch) {
                deniedId = id
                // Example: denied at 10000 ms, a retry at 12500 is replayed, while one at 13500
                // fetches again.
                deniedAt = clock()
                deniedMessage = courierUnavailableMessage(
                    item.title,
                    item.availabilityNote,
                    item.availabilityLabel
                )
                onDenied(deniedMessage)
                return
            }
            admitted = true
            onAllowed(item)
        } catch (exc: CancellationException) {
            throw exc
        } catch (e: Exception) {
            onDenied("Не удалось проверить доступность доставки. Проверьте соединение и попробуйте снова.")
        } finally {
            busy = false
        }
    }
}
