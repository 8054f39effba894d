/*
 * Unlinks the account on the IO dispatcher, clears the code, sets a confirmation message and runs
 * the caller's refresh. On failure it clears the status and asks the user to check the connection.
 */
package com.selnenix.vl.maxcustomer

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unlinkAccount(
    state: MaxAccountCardState,
    gateway: MaxAccountGateway,
    refresh: suspend (MaxAccountCardState, MaxAccountGateway) -> Unit,
) {
    state.busy = true
    try {
        withContext(Dispatchers.IO) {
            gateway.unlink()
        }
        state.code = null
        state.message = "MAX отвязан"
        // Refresh runs inside the try while busy is still true, so an error from refresh lands in
        // the failure branch and replaces the success message.
        refresh(state, gateway)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        state.status = null
        state.message = "Ответ не получен. Проверьте связь перед повтором."
    } finally {
        state.busy = false
    }
}
