/*
 * Runs a sign-in flow: it asks a gateway for a session and a two-digit match code, polls the
 * gateway until the login is redeemed, expires or fails, then completes the session and can
 * recheck the profile. start launches the opening request. onStart and onStop only let polling run
 * while the screen is visible. Every step replaces or copies one Compose-observable state.
 * verifier and sessionId are shared by start, the poll loop, completion and cancel.
 */
package com.selnenix.vl.maxcustomer

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.maxcustomer.MaxCustomerApi.RedeemResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MaxLoginViewModel @JvmOverloads constructor(
    app: Application,
    private val gateway: MaxLoginGateway = ServerMaxLoginGateway(app),
    private val pollIntervalMs: Long = 5000
) : AndroidViewModel(app) {
    var state by mutableStateOf(MaxLoginState())
        private set
    private var operation: Job? = null
    private var poll: Job? = null
    private var verifier = ""
    private var sessionId = ""
    private var deadline = 0L
    private var attempts = 0
    private var visible = false

    fun start() {
        // Stops a repeat tap from opening a second session while one is in flight, is waiting for
        // confirmation, or is already established.
        if (operation?.isActive == true || state.waiting || state.sessionEstablished) return
        state = MaxLoginState(busy = true)
        operation = viewModelScope.launch {
            try {
                verifier = MaxLoginPkce.newVerifier()
                val begin = withContext(Dispatchers.IO) { gateway.start(MaxLoginPkce.challengeOf(verifier)) }
                // A blank session id or a match code that is not exactly two digits is treated as
                // a failure, and the catch below shows the generic message for it.
                if (begin.sessionId.isBlank() || !begin.matchCode.matches(Regex("[0-9]{2}"))) {
                    throw IllegalStateException("Check failed.")
                }
                sessionId = begin.sessionId
                // The server's lifetime is clamped to 1..300 seconds, so expiresInSec 900 gives a
                // deadline 300000 ms ahead. elapsedRealtime does not move when the wall clock is
                // changed.
                deadline = SystemClock.elapsedRealtime() +
                    begin.expiresInSec.coerceIn(1, 300) * 1_000L
                attempts = 0
                state = MaxLoginState(
                    waiting = true,
                    matchCode = begin.matchCode,
                    maxUrl = begin.maxUrl
                )
                // If the screen is stopped when the response arrives, polling waits for the next
                // onStart.
                if (visible) beginPolling()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state = MaxLoginState(message = "Не удалось начать вход через MAX. Проверьте подключение или войдите по телефону.")
            }
        }
    }

    fun onStart() {
        visible = true
        if (state.waiting) beginPolling()
    }

    fun onStop() {
        visible = false
        // state.waiting stays true, so a later onStart resumes with the same deadline and attempt
        // count.
        poll?.cancel()
        poll = null
    }

    private fun beginPolling() {
        // Prevents two loops from redeeming the same session at once.
        if (poll?.isActive == true) return
        poll = viewModelScope.launch {
            while (isActive && visible && state.waiting) {
                // With the default 5000 ms interval, 55 attempts span about 275 seconds, so the
                // cap can end the loop before a 300-second deadline does.
                if (SystemClock.elapsedRealtime() >= deadline || attempts >= MAX_POLLS) {
                    state = state.copy(waiting = false, message = "Время входа истекло. Начните заново.")
                    return@launch
                }
                attempts += 1
                // A Failed result keeps the loop alive only when it is transient. Finished and
                // Redeemed clear waiting, and the loop condition then ends polling.
                when (val result = withContext(Dispatchers.IO) { gateway.redeem(sessionId, verifier) }) {
                    RedeemResult.Pending -> state = state.copy(message = null)
                    is RedeemResult.Failed -> state = state.copy(waiting = result.transient, message = result.message)
                    is RedeemResult.Finished -> state = state.copy(
                        waiting = false,
                        message = "Запрос входа завершён или отменён. Начните заново."
                    )
                    is RedeemResult.Redeemed -> {
                        // Clearing waiting ends this loop after its final delay, while busy covers
                        // the completion call.
                        state = state.copy(busy = true, waiting = false)
                        // Completion runs outside the poll job, so stopping the screen does not interrupt it.
                        operation = viewModelScope.launch {
                            try {
                                val login = withContext(Dispatchers.IO) {
                                    gateway.complete(result.accessToken, result.refreshToken)
                                }
                                state = state.copy(
                                    busy = false,
                                    sessionEstablished = login.sessionEstablished,
                                    ready = login.isSuccess,
                                    message = if (login.isSuccess) null
                                    else "Вход подтверждён. Повторите загрузку профиля."
                                )
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                state = state.copy(
                                    busy = false,
                                    message = "Не удалось завершить вход. Повторите подключение."
                                )
                            }
                            // Cleared on success and failure alike, so a later cancel does not
                            // send gateway.cancel for a session that was already redeemed.
                            verifier = ""
                            sessionId = ""
                        }
                    }
                }
                // Also runs after terminal results; the while condition is checked only after the
                // delay.
                delay(pollIntervalMs)
            }
        }
    }

    fun retryProfile() {
        // A profile retry only makes sense once a session exists and no other call is running.
        if (state.busy || !state.sessionEstablished) return
        state = state.copy(busy = true)
        viewModelScope.launch {
            // Any exception from profileReady counts as not ready.
            val ready = withContext(Dispatchers.IO) { runCatching { gateway.profileReady() }.getOrDefault(false) }
            state = state.copy(
                busy = false,
                ready = ready,
                message = if (ready) null else "Не удалось загрузить профиль. Повторите подключение."
            )
        }
    }

    fun cancel() {
        operation?.cancel()
        onStop()
        // Copies are taken before the fields are cleared, so the server-side cancel still receives
        // them after the state is reset.
        val pendingSession = sessionId
        val pendingVerifier = verifier
        sessionId = ""
        verifier = ""
        state = MaxLoginState()
        if (pendingSession.isNotBlank() && pendingVerifier.isNotBlank()) {
            // Runs without being kept in operation, so a later cancel or start does not stop it.
            viewModelScope.launch(Dispatchers.IO) { gateway.cancel(pendingSession, pendingVerifier) }
        }
    }

    private companion object {
        /**
         * Upper bound on redeem calls per session.
         */
        const val MAX_POLLS = 55
    }
}
