/*
 * Requests a new link code from the gateway on the IO dispatcher and stores the code, its expiry
 * deadline and a user message in the card state. Busy stays true for the whole call.
 */
package com.selnenix.vl.maxcustomer

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchLinkCode(
    state: MaxAccountCardState,
    gateway: MaxAccountGateway,
) {
    state.busy = true
    state.message = null
    try {
        val code = withContext(Dispatchers.IO) {
            gateway.issueCode()
        }
        state.code = code
        // Expiry uses the monotonic elapsedRealtime clock. For example, expiresInSec 300 gives a
        // deadline 300000 ms from now.
        state.codeExpires = SystemClock.elapsedRealtime() + (state.code?.expiresInSec ?: 0) * 1000L
        state.message = "Ссылка готова. Откройте MAX и подтвердите связь с вашим аккаунтом, затем вернитесь сюда."
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the
        // connection-failure message.
        throw error
    } catch (_: Exception) {
        state.message = "Не удалось получить ссылку. Проверьте подключение."
    } finally {
        state.busy = false
    }
}
