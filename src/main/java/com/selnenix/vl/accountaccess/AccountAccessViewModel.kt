/*
 * Runs a phone-based account access screen. The user enters a phone number, and the repository
 * starts access and chooses either a code step or a call step. After verification the user goes to
 * a profile or password step, or, when unified is set, to a server-driven onboarding sequence of
 * prepare, location and finish requests. All screen data lives in one AccountAccessUiState that
 * each handler replaces with a copy, and one-off navigation goes out through the events channel.
 * Network calls run on Dispatchers.IO with results written back on the main dispatcher, and during
 * the call step a status poller checks the session while the screen is visible.
 */
package com.selnenix.vl.accountaccess

import android.app.Application
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.PasswordRules
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state of one access attempt. initialPhone only pre-fills the phone field, while
 * unified sets the repository mode and decides what follows verification.
 */
internal class AccountAccessViewModel(
    application: Application,
    initialPhone: String,
    private val unified: Boolean = false,
) : AndroidViewModel(application) {
    /**
     * The repository is told about unified mode once, at construction and before any request, so
     * every call from this model uses the same mode.
     */
    private val authRepository = AuthRepositoryImpl(application).also {
        it.setUseUnifiedAccess(unified)
    }
    /**
     * Compose-observable state that only this class replaces, always through copy, so fields that
     * aren't named keep their values.
     */
    var uiState by mutableStateOf(AccountAccessUiState())
        private set
    /**
     * Buffered so handlers can send a one-off event without waiting for the screen to collect it.
     * The screen reads OpenDialer and Finished from here.
     */
    val events = Channel<AccountAccessEvent>(Channel.BUFFERED)
    /**
     * Each check reads the session id at the moment it runs, so a poller started after a new start
     * request queries the new session. Its results are handled by onStatusSnapshot.
     */
    private val statusPoller = AccessStatusPoller(
        scope = viewModelScope,
        check = {
            val sessionId = uiState.verificationSessionId
            withContext(Dispatchers.IO) {
                AccountAccessRules.toSnapshot(authRepository.checkAccountAccessStatus(sessionId))
            }
        },
        onSnapshot = ::onStatusSnapshot,
    )
    /**
     * Tracks the screen lifecycle so polling runs only while the screen is started. A start result
     * that arrives while the screen is stopped leaves polling to onScreenStarted.
     */
    private var screenVisible = false

    init {
        if (initialPhone.isNotBlank()) {
            uiState = uiState.copy(
                phoneInput = phoneInputValue(initialPhone),
            )
        }
    }

    /**
     * Each edit passes through normalizePhoneEdit together with the previous value, and typing
     * clears any visible error, as in every input handler here.
     */
    fun onPhoneInput(value: TextFieldValue) {
        uiState = uiState.copy(
            phoneInput = normalizePhoneEdit(uiState.phoneInput, value),
            errorMessage = null,
        )
    }

    fun onCodeInput(value: String) {
        // Keeps only digits, at most four of them, so pasting 12a345 yields 1234, which matches
        // the check in onCodeConfirmClick.
        uiState = uiState.copy(code = value.filter { it.isDigit() }.take(4), errorMessage = null)
    }

    fun onLastNameInput(value: String) {
        uiState = uiState.copy(lastName = value, errorMessage = null)
    }

    fun onFirstNameInput(value: String) {
        uiState = uiState.copy(firstName = value, errorMessage = null)
    }

    fun onPatronymicInput(value: String) {
        uiState = uiState.copy(patronymic = value, errorMessage = null)
    }

    fun onProfilePasswordInput(value: String) {
        uiState = uiState.copy(password = value, errorMessage = null)
    }

    fun onProfilePasswordConfirmInput(value: String) {
        uiState = uiState.copy(passwordConfirm = value, errorMessage = null)
    }

    fun onPasswordInput(value: String) {
        uiState = uiState.copy(password = value, errorMessage = null)
    }

    fun onPasswordConfirmInput(value: String) {
        uiState = uiState.copy(passwordConfirm = value, errorMessage = null)
    }

    fun onPhoneContinueClick() {
        val rawRaw = uiState.phoneInput.text
        // An empty or wrongly sized number gives null. Blank input then gets the missing-phone
        // message, and anything else gets the format message.
        val normalized = normalizePhoneDigits(rawRaw)
        if (normalized == null) {
            val message = if (rawRaw.isBlank()) {
                getString(R.string.account_access_validation_phone)
            } else {
                getString(R.string.account_access_validation_phone_format)
            }
            uiState = uiState.copy(errorMessage = message)
            return
        }

        // isBusy is raised before the request so the screen can block repeat taps until a result
        // arrives.
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        viewModelScope.launch(Dispatchers.IO) {
            val result = authRepository.startAccountAccess(normalized, "mango_inbound")
            // State is written back on Main. A failed result without its own message falls back to
            // the generic network error text.
            launch(Dispatchers.Main) {
                if (!result.success) {
                    uiState = uiState.copy(
                        isBusy = false,
                        errorMessage = result.errorMessage ?: getString(R.string.profile_network_error),
                    )
                    return@launch
                }

                // The verification method from the start response picks the next step, for example
                // code entry or the call step.
                val step = AccountAccessRules.stepAfterStart(result.verificationMethod)
                uiState = uiState.copy(
                    step = step,
                    flow = result.flow.orEmpty(),
                    enteredPhoneDisplay = formatPhoneForDisplay(normalized),
                    code = "",
                    isBusy = false,
                    errorMessage = null,
                    verificationSessionId = result.verificationSessionId.orEmpty(),
                    callPhone = if (step == AccountAccessStep.CALL) result.callPhone.orEmpty() else "",
                    checkingCall = false,
                    statusMessage = null,
                    callExpired = false,
                )
                // Polling starts here only while the screen is visible. Otherwise onScreenStarted
                // starts it later, because the step is already CALL.
                if (step == AccountAccessStep.CALL && screenVisible) {
                    statusPoller.start()
                }
            }
        }
    }

    fun onScreenStarted() {
        screenVisible = true
        // An expired call is not polled again; the user has to restart to get a new session.
        if (uiState.step == AccountAccessStep.CALL && !uiState.callExpired) {
            statusPoller.start()
        }
    }

    fun onScreenStopped() {
        screenVisible = false
        statusPoller.stop()
    }

    fun onDialClick() {
        val dial = AccountAccessRules.dialUri(uiState.callPhone)
        // When dialUri returns null, no dialer event is sent.
        if (dial == null) {
            return
        }
        // send is a suspend call, so it runs in a coroutine even though the buffered channel
        // normally accepts the event at once.
        viewModelScope.launch {
            events.send(AccountAccessEvent.OpenDialer(dial))
        }
    }

    fun onCheckCallNowClick() {
        if (uiState.step != AccountAccessStep.CALL || uiState.callExpired) {
            return
        }
        // checkingCall is cleared again by whichever snapshot checkNow produces.
        uiState = uiState.copy(checkingCall = true)
        statusPoller.checkNow()
    }

    fun onRestartClick() {
        // Stopping first ends polling for the old session, and onStatusSnapshot also drops
        // snapshots once the step leaves CALL. The phone input and code field are kept so the user
        // can edit the number and start again.
        statusPoller.stop()
        uiState = uiState.copy(
            step = AccountAccessStep.PHONE,
            flow = "",
            isBusy = false,
            errorMessage = null,
            verificationSessionId = "",
            callPhone = "",
            checkingCall = false,
            statusMessage = null,
            callExpired = false,
        )
    }

    private fun onStatusSnapshot(snapshot: AccessStatusSnapshot) {
        // Ignores snapshots that arrive after a restart or after the flow has left the call step.
        if (uiState.step != AccountAccessStep.CALL) return
        // In unified mode, a verified call goes straight to onboarding instead of the profile or
        // password step.
        if (snapshot is AccessStatusSnapshot.Verified && unified) {
            prepareOnboarding()
            return
        }
        uiState = when (snapshot) {
            is AccessStatusSnapshot.Pending -> uiState.copy(checkingCall = false, statusMessage = null)
            // A network error keeps the call step, leaves the poller running and shows a fixed
            // retry message.
            AccessStatusSnapshot.NetworkError -> uiState.copy(
                checkingCall = false,
                statusMessage = "Нет связи с сервером. Проверим ещё раз…",
            )
            is AccessStatusSnapshot.Verified -> {
                // A missing or blank flow in the snapshot keeps the flow from the start response.
                // For example, a snapshot flow of "" with a stored flow of new_account stays
                // new_account.
                val resolvedFlow = snapshot.flow?.takeIf { it.isNotBlank() } ?: uiState.flow
                uiState.copy(
                    step = AccountAccessRules.stepAfterVerified(resolvedFlow),
                    flow = resolvedFlow,
                    password = "",
                    passwordConfirm = "",
                    errorMessage = null,
                    checkingCall = false,
                    statusMessage = null,
                )
            }
            is AccessStatusSnapshot.Ended -> uiState.copy(
                checkingCall = false,
                statusMessage = null,
                callExpired = true,
            )
        }
    }

    fun prepareOnboarding() {
        // Polling is stopped so no call snapshot can overwrite the onboarding step. The server's
        // reply to prepare is then stored in onboarding for the screen to read.
        statusPoller.stop()
        uiState = uiState.copy(step = AccountAccessStep.ONBOARDING, isBusy = true, errorMessage = null)
        viewModelScope.launch {
            // runCatching turns a thrown error into an error message on the state and clears
            // isBusy.
            runCatching {
                withContext(Dispatchers.IO) {
                    authRepository.onboardingRequest(
                        "prepare",
                        JSONObject().put(
                            "verification_session_id",
                            uiState.verificationSessionId,
                        ),
                    )
                }
            }.onSuccess { result ->
                uiState = uiState.copy(isBusy = false, onboarding = result)
                // isBusy is already false at this point, so the busy guard in onOnboardingFinish
                // lets this automatic finish through, with no accepted versions and no advertising
                // consent.
                if (result.optString("next") == "authorize") onOnboardingFinish(emptyList(), false)
            }.onFailure { error -> uiState = uiState.copy(isBusy = false, errorMessage = error.message) }
        }
    }

    fun onOnboardingLocation(location: Location) {
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    authRepository.onboardingRequest("location", JSONObject().apply {
                        put("verification_session_id", uiState.verificationSessionId)
                        put("longitude", location.longitude)
                        put("latitude", location.latitude)
                        // Accuracy below one metre, including zero, is sent as 1.0.
                        put("accuracy_m", location.accuracy.toDouble().coerceAtLeast(1.0))
                        // The location time is in epoch milliseconds and is sent as an ISO-8601
                        // instant string.
                        put("measured_at", Instant.ofEpochMilli(location.time).toString())
                    })
                }
            }.onSuccess { result ->
                if (result.optBoolean("resolved")) {
                    // A resolved location goes back through prepare, which reports what onboarding
                    // needs next.
                    prepareOnboarding()
                } else {
                    // Map the server's rejection reason to a user-facing hint
                    val message = when (result.optString("reason")) {
                        "near_boundary", "ambiguous" -> "Вы рядом с границей сервисной зоны. Повторите проверку в другом месте."
                        "outside" -> "Вы находитесь вне сервисных городов. Обратитесь в поддержку для ручной проверки."
                        else -> "Недостаточная точность GPS. Повторите проверку."
                    }
                    // Clearing isBusy lets the user retry the location check.
                    uiState = uiState.copy(isBusy = false, errorMessage = message)
                }
            }.onFailure { error -> uiState = uiState.copy(isBusy = false, errorMessage = error.message) }
        }
    }

    fun onOnboardingFinish(versions: List<Int>, advertising: Boolean) {
        // Ignores repeat calls while any request is in flight.
        if (uiState.isBusy) return
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val userInfo = authRepository.onboardingRequest("finish", JSONObject().apply {
                        put("verification_session_id", uiState.verificationSessionId)
                        put("first_name", uiState.firstName)
                        put("last_name", uiState.lastName)
                        put("patronymic", uiState.patronymic)
                        put("accepted_version_ids", JSONArray(versions))
                        put("advertising_consent", advertising)
                    })
                    // The session is accepted only after finish returns, inside the same IO block,
                    // so a failure in either step skips the Finished event and shows the error
                    // instead.
                    authRepository.acceptOnboardingSession(userInfo)
                }
            }.onSuccess {
                uiState = uiState.copy(isBusy = false)
                events.send(AccountAccessEvent.Finished(formatPhoneForDisplay("7" + uiState.phoneInput.text)))
            }.onFailure { error -> uiState = uiState.copy(isBusy = false, errorMessage = error.message) }
        }
    }

    override fun onCleared() {
        statusPoller.stop()
        super.onCleared()
    }

    fun onCodeConfirmClick() {
        val code = uiState.code.trim()
        // Requires exactly four digits after trimming. onCodeInput already caps the length, so in
        // practice this catches short codes such as 123.
        if (!code.matches(Regex("^\\d{4}$"))) {
            uiState = uiState.copy(errorMessage = getString(R.string.account_access_validation_code))
            return
        }

        uiState = uiState.copy(isBusy = true, errorMessage = null)
        viewModelScope.launch(Dispatchers.IO) {
            // The session id is read from the current state when the request starts.
            val result = authRepository.confirmAccountAccess(uiState.verificationSessionId, code)
            launch(Dispatchers.Main) {
                if (!result.success) {
                    uiState = uiState.copy(
                        isBusy = false,
                        errorMessage = result.errorMessage ?: getString(R.string.profile_network_error),
                    )
                    return@launch
                }

                // In unified mode, a confirmed code leads to onboarding rather than to a profile
                // or password step.
                if (unified) {
                    prepareOnboarding()
                    return@launch
                }

                val resolvedFlow = result.flow?.takeIf { it.isNotBlank() } ?: uiState.flow
                uiState = uiState.copy(
                    step = AccountAccessRules.stepAfterVerified(resolvedFlow),
                    flow = resolvedFlow,
                    password = "",
                    passwordConfirm = "",
                    isBusy = false,
                    errorMessage = null,
                )
            }
        }
    }

    fun onProfileCompleteClick() {
        // The password is validated up front, but its error is shown only after both name checks
        // pass, so a blank last name is reported first.
        val passwordError = PasswordRules.validateNewPassword(
            uiState.password,
            uiState.passwordConfirm,
            200,
        )
        if (uiState.lastName.isBlank()) {
            uiState = uiState.copy(errorMessage = getString(R.string.account_access_validation_last_name))
            return
        }
        if (uiState.firstName.isBlank()) {
            uiState = uiState.copy(errorMessage = getString(R.string.account_access_validation_first_name))
            return
        }
        if (passwordError != null) {
            uiState = uiState.copy(errorMessage = passwordError)
            return
        }
        submitFinish(
            password = uiState.password,
            passwordConfirm = uiState.passwordConfirm,
            lastName = uiState.lastName,
            firstName = uiState.firstName,
            patronymic = uiState.patronymic,
        )
    }

    /**
     * Password-only completion: the name fields are sent empty to the same finish request.
     */
    fun onPasswordCompleteClick() {
        val passwordError = PasswordRules.validateNewPassword(
            uiState.password,
            uiState.passwordConfirm,
            200,
        )
        if (passwordError != null) {
            uiState = uiState.copy(errorMessage = passwordError)
            return
        }
        submitFinish(
            password = uiState.password,
            passwordConfirm = uiState.passwordConfirm,
            lastName = "",
            firstName = "",
            patronymic = "",
        )
    }

    /**
     * Shared by both completion paths; callers have already validated the fields.
     */
    private fun submitFinish(
        password: String,
        passwordConfirm: String,
        lastName: String,
        firstName: String,
        patronymic: String,
    ) {
        uiState = uiState.copy(isBusy = true, errorMessage = null)
        viewModelScope.launch(Dispatchers.IO) {
            val result = authRepository.finishAccountAccess(
                uiState.verificationSessionId,
                password,
                passwordConfirm,
                lastName,
                firstName,
                patronymic,
            )
            launch(Dispatchers.Main) {
                if (!result.success) {
                    uiState = uiState.copy(
                        isBusy = false,
                        errorMessage = result.errorMessage ?: getString(R.string.profile_network_error),
                    )
                    return@launch
                }

                uiState = uiState.copy(isBusy = false)
                // The success message depends on the flow saved at start or after verification.
                val message = if (uiState.flow == FLOW_NEW_ACCOUNT) {
                    getString(R.string.account_access_success_account)
                } else {
                    getString(R.string.account_access_success_password)
                }
                Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show()
                // enteredPhoneDisplay was set from the normalized number at start, so it is
                // already in +7 form.
                events.send(AccountAccessEvent.Finished(uiState.enteredPhoneDisplay))
            }
        }
    }

    // Returns the number as 11 digits starting with 7, or null if the input can't be one
    private fun normalizePhoneDigits(raw: String): String? {
        // For example, "8 (912) 345-67-89" gives 89123456789, whose leading 8 becomes 7, and
        // "9123456789" gets 7 prepended. A count of nine or twelve digits becomes "" and so
        // returns null.
        val digits = raw.filter { it.isDigit() }.let {
            when {
                it.isBlank() -> ""
                it.length == 11 && (it.startsWith("7") || it.startsWith("8")) -> "7" + it.drop(1)
                it.length == 10 -> "7$it"
                else -> ""
            }
        }
        return digits.takeIf { it.length == 11 && it.startsWith("7") }
    }

    /**
     * Drops one leading 7 or 8 and keeps at most ten digits, so 79123456789 becomes 9123456789.
     */
    private fun localPhoneDigits(raw: String): String {
        val local = raw.filter { it.isDigit() }.let {
            if (it.isBlank()) {
                ""
            } else if (it.startsWith("7") || it.startsWith("8")) {
                it.drop(1)
            } else {
                it
            }
        }
        return local.take(10)
    }

    /**
     * Builds the +7(XXX)XXX-XX-XX form piece by piece, so partial input is formatted too:
     * 79123456789 gives +7(912)345-67-89, and 791 gives +7(91.
     */
    private fun formatPhoneForDisplay(raw: String): String {
        if (raw.filter { it.isDigit() }.let { it.isBlank() }) return ""
        val local = localPhoneDigits(raw)
        // Reached when the only digit is a leading 7 or 8; for example, the input 8 gives +7.
        if (local.isEmpty()) return "+7"
        val builder = StringBuilder("+7")
        builder.append("(").append(local.take(3))
        if (local.length >= 3) builder.append(")")
        if (local.length > 3) builder.append(local.substring(3, minOf(6, local.length)))
        if (local.length > 6) builder.append("-").append(local.substring(6, minOf(8, local.length)))
        if (local.length > 8) builder.append("-").append(local.substring(8, minOf(10, local.length)))
        return builder.toString()
    }

    /**
     * Resources are read through the application context held by AndroidViewModel.
     */
    private fun getString(resId: Int): String {
        return getApplication<Application>().getString(resId)
    }

    companion object {
        private const val FLOW_NEW_ACCOUNT = "new_account"
    }

    /**
     * Needed because this model takes constructor arguments that the default factory can't supply.
     */
    class Factory(
        private val application: Application,
        private val initialPhone: String,
        private val unified: Boolean = false,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked: whatever class is requested, this factory returns an
            // AccountAccessViewModel.
            @Suppress("UNCHECKED_CAST")
            return AccountAccessViewModel(application, initialPhone, unified) as T
        }
    }
}
