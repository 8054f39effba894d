/*
 * Drives a phone-call password recovery flow through the steps PHONE, CODE and PASSWORD, ending in
 * SUCCESS or PROTECTED, and publishes everything as a single Compose state. The input setters
 * sanitize text and ignore edits while a request is running. start, confirm and finish each call
 * tick first, check their guards, set busy, call the gateway on the IO dispatcher and then choose
 * the next step. Private fields hold the verification session and clock-based deadlines, which
 * tick turns into second counts and uses to drop an expired session.
 */
package com.selnenix.vl.password

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.accountaccess.normalizePhoneEdit
import com.selnenix.vl.accountaccess.phoneInputValue
import com.selnenix.vl.auth.PasswordRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * clock must return milliseconds from a monotonic source, because every deadline field is set from
 * it and compared against it.
 */
class PasswordRecoveryViewModel(
    initialPhone: String,
    private val gateway: PasswordRecoveryGateway,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : ViewModel() {
    var state by mutableStateOf(PasswordRecoveryState(phone = phoneInputValue(initialPhone)))
        private set

    /**
     * Verification session id from a successful start, passed to confirm and finish; blank means
     * there is no usable proof.
     */
    private var session = ""
    /**
     * Clock time in ms when the session lapses; 0 means no session, which disables the expiry
     * check in tick.
     */
    private var expiresAt = 0L
    private var resendAt = 0L
    private var blockedAt = 0L

    /**
     * Each setter is ignored while busy so the values sent in a request stay stable, and each
     * setter clears the shown error.
     */
    fun phone(value: TextFieldValue) {
        if (!state.busy) {
            state = state.copy(phone = normalizePhoneEdit(state.phone, value), errorMessage = null)
        }
    }

    fun code(value: String) {
        if (!state.busy) {
            // Keeps only the first four digits, e.g. "12a345" becomes "1234", matching the length
            // confirm requires.
            state = state.copy(code = value.filter { it in '0'..'9' }.take(4), errorMessage = null)
        }
    }

    fun password(value: String) {
        if (!state.busy) {
            // 200 is the same maximum length that finish passes to validateNewPassword.
            state = state.copy(password = value.take(200), errorMessage = null)
        }
    }

    fun confirmation(value: String) {
        if (!state.busy) {
            state = state.copy(confirmation = value.take(200), errorMessage = null)
        }
    }

    fun answer(value: String) {
        if (!state.busy) {
            state = state.copy(answer = value.filter { it in '0'..'9' }.take(16), errorMessage = null)
        }
    }

    fun changePhone() {
        if (state.busy) {
            return
        }
        // Drops the session so a code from the old number cannot be confirmed.
        clearProof()
        state = state.copy(step = PasswordRecoveryStep.PHONE, captcha = null, answer = "", errorMessage = null)
    }

    fun tick() {
        val now = clock()
        state = state.copy(
            resendSeconds = remaining(now, resendAt),
            blockedSeconds = remaining(now, blockedAt),
        )
        // Expiry is skipped while busy so an in-flight request is not undone, and it only applies
        // once a session has set expiresAt.
        if (!state.busy && expiresAt > 0 && now >= expiresAt) {
            clearProof()
            state = state.copy(
                step = PasswordRecoveryStep.PHONE,
                errorMessage = "Время подтверждения истекло. Получите новый звонок.",
            )
        }
    }

    fun start() {
        tick()
        // CODE is allowed as well as PHONE so the user can request a new call; the tick above
        // makes the countdowns current.
        if (
            state.busy ||
            state.resendSeconds > 0 ||
            state.blockedSeconds > 0 ||
            state.step !in listOf(PasswordRecoveryStep.PHONE, PasswordRecoveryStep.CODE)
        ) {
            return
        }
        val rawPhone = state.phone.text.filter { it in '0'..'9' }
        // Exactly ten digits are required; the gateway receives them with a leading "7".
        if (rawPhone.length != 10) {
            state = state.copy(errorMessage = "Введите номер телефона полностью.")
            return
        }
        // The captcha and answer are captured here because the request runs later and the state
        // may change in between.
        val snapshot = state
        // Any previous session is discarded before a new one is requested.
        clearProof()
        state = state.copy(busy = true, errorMessage = null)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    gateway.start(
                        "7$rawPhone",
                        snapshot.captcha,
                        snapshot.answer,
                    )
                }
                state = state.copy(busy = false)
                if (!result.success) {
                    // With no captcha the wait is at least 30 s, e.g. retryAfterSeconds 5 gives
                    // clock() + 30 000; with a captcha the server value is used as is, so 0 allows
                    // an immediate retry.
                    resendAt = clock() + result.retryAfterSeconds.coerceAtLeast(
                        if (result.captcha == null) 30 else 0,
                    ) * 1_000L
                    state = state.copy(
                        step = PasswordRecoveryStep.PHONE,
                        captcha = result.captcha,
                        answer = "",
                        errorMessage = result.errorMessage ?: NETWORK_ERROR,
                    )
                } else if (
                    result.verificationSessionId.isNullOrBlank() ||
                    result.ttlSeconds <= 0
                ) {
                    // A reported success without a session id or a positive TTL cannot be
                    // confirmed, so the user stays on PHONE.
                    state = state.copy(
                        step = PasswordRecoveryStep.PHONE,
                        errorMessage = "Не удалось начать подтверждение. Повторите запрос.",
                    )
                } else {
                    session = result.verificationSessionId
                    expiresAt = clock() + result.ttlSeconds * 1_000L
                    resendAt = clock() + 30_000L
                    state = state.copy(
                        step = PasswordRecoveryStep.CODE,
                        captcha = null,
                        answer = "",
                        errorMessage = null,
                    )
                }
                // Refreshes resendSeconds and blockedSeconds right away instead of waiting for the
                // next one-second tick.
                tick()
            } catch (e: Exception) {
                networkFailure(e)
            }
        }
    }

    fun confirm() {
        tick()
        if (
            state.busy ||
            state.blockedSeconds > 0 ||
            state.step != PasswordRecoveryStep.CODE ||
            state.code.length != 4 ||
            session.isBlank()
        ) {
            return
        }
        // Copied before launching so the request uses the values present when it started.
        val proof = session
        val code = state.code
        state = state.copy(busy = true, errorMessage = null)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    gateway.confirm(proof, code)
                }
                // The code is cleared whether or not it was accepted, so a rejected code must be
                // typed again.
                state = state.copy(code = "", busy = false)
                if (result.success) {
                    state = state.copy(
                        step = PasswordRecoveryStep.PASSWORD,
                    )
                } else {
                    fail(result.statusCode, result.errorMessage, result.retryAfterSeconds)
                }
                tick()
            } catch (e: Exception) {
                networkFailure(e)
            }
        }
    }

    fun finish() {
        tick()
        if (
            state.busy ||
            state.blockedSeconds > 0 ||
            state.step != PasswordRecoveryStep.PASSWORD ||
            session.isBlank()
        ) {
            return
        }
        val snapshot = state
        // validateNewPassword returns an error message or null; a message stops the request before
        // busy is set.
        PasswordRules.validateNewPassword(snapshot.password, snapshot.confirmation, 200)?.let {
            state = state.copy(errorMessage = it)
            return
        }
        val proof = session
        state = state.copy(busy = true, errorMessage = null)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    gateway.finish(proof, snapshot.password, snapshot.confirmation)
                }
                state = state.copy(busy = false)
                if (result.success) {
                    clearProof()
                    state = state.copy(
                        step = PasswordRecoveryStep.SUCCESS,
                        captcha = null,
                        answer = "",
                    )
                } else {
                    fail(result.statusCode, result.errorMessage, result.retryAfterSeconds)
                }
                tick()
            } catch (e: Exception) {
                networkFailure(e)
            }
        }
    }

    /**
     * Maps a failed confirm or finish onto the UI. It matches both status codes and message text,
     * then applies a block for status 429 in every branch.
     */
    private fun fail(statusCode: Int, message: String?, retryAfterSeconds: Int) {
        val safe = message.orEmpty()
        // A 409 whose message mentions protected recovery moves to PROTECTED rather than back to
        // PHONE.
        if (statusCode == 409 && safe.contains("защищённого восстановления", ignoreCase = true)) {
            clearProof()
            state = state.copy(
                step = PasswordRecoveryStep.PROTECTED,
                captcha = null,
                answer = "",
                errorMessage = null,
            )
        } else if (
            statusCode == 404 ||
            statusCode == 409 ||
            (statusCode == 429 && safe.contains("исчерпан", ignoreCase = true))
        ) {
            clearProof()
            // A 409 that does not mention expiry gets the support message; 404, an exhausted 429
            // and an expiry-related 409 get the new-call message.
            val text = if (
                statusCode == 409 &&
                !safe.contains("истек", ignoreCase = true) &&
                !safe.contains("expired", ignoreCase = true)
            ) {
                "Самостоятельное восстановление недоступно. Обратитесь в поддержку ОРБИТА."
            } else {
                "Подтверждение завершено или истекло. Получите новый звонок."
            }
            state = state.copy(
                step = PasswordRecoveryStep.PHONE,
                errorMessage = text,
            )
        } else {
            // Any other failure keeps the session and the step, so the user can retry with the
            // server message shown.
            state = state.copy(
                errorMessage = message ?: NETWORK_ERROR,
            )
        }
        if (statusCode == 429) {
            // blockedAt is set at least 30 s ahead, e.g. retryAfterSeconds 0 gives clock() + 30
            // 000, and while it lasts start, confirm and finish all refuse.
            blockedAt = clock() + retryAfterSeconds.coerceAtLeast(30) * 1_000L
        }
    }

    private fun networkFailure(error: Exception) {
        // Cancellation of the coroutine must propagate instead of being shown as a network error.
        if (error is CancellationException) {
            throw error
        }
        // The step and session stay as they were, so the same action can be retried after the
        // connection returns.
        state = state.copy(
            busy = false,
            code = "",
            errorMessage = NETWORK_ERROR,
        )
        tick()
    }

    /**
     * Rounds up to whole seconds: 1 500 ms left gives 2, 1 ms gives 1, 0 gives 0, and past
     * deadlines give 0.
     */
    private fun remaining(now: Long, target: Long) =
        ((target - now + 999L) / 1_000L).coerceAtLeast(0L).toInt()

    /**
     * Besides the session, this wipes the entered code and both password fields.
     */
    private fun clearProof() {
        session = ""
        expiresAt = 0L
        state = state.copy(code = "", password = "", confirmation = "")
    }

    init {
        // Refreshes the countdowns once per second.
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled along with the ViewModel.
            while (true) {
                delay(1_000L)
                tick()
            }
        }
    }

    companion object {
        private const val NETWORK_ERROR = "Нет связи с сервером. Проверьте подключение и повторите запрос."
    }
}
