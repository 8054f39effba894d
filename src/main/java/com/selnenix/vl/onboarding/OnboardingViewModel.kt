/*
 * Runs a phone-number onboarding flow as a series of stages held in one Compose-observable state,
 * and mirrors part of that state into SavedStateHandle so a recreated instance can resume. Network
 * steps go through request, which lets only one operation run at a time, marks the state busy,
 * records a retry key and turns failures into error text or the DISABLED stage. Control moves from
 * start to VERIFY, where the user enters a code or background polling detects confirmation. It
 * then goes through prepare to REGISTRATION or SECURE, then location and finish, and ends in SYNC
 * and DONE. Polling runs only between onStart and onStop.
 */
package com.selnenix.vl.onboarding

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.accountaccess.AccessStatusPoller
import com.selnenix.vl.accountaccess.AccessStatusSnapshot
import com.selnenix.vl.accountaccess.AccountAccessRules
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class OnboardingViewModel(
    private val saved: SavedStateHandle,
    internal val api: OnboardingGateway
) : ViewModel() {
    /**
     * Rebuilt from the saved handle. A missing or unknown stage name falls back to LOADING, and a
     * saved registration that no longer parses as JSON becomes null. The code, busy, error,
     * password and captcha fields are not restored here.
     */
    var state by mutableStateOf(
        OnboardingState(
            phone = saved["phone"] ?: "",
            stage = runCatching {
                OnboardingStage.valueOf(saved["stage"] ?: "LOADING")
            }.getOrDefault(OnboardingStage.LOADING),
            session = saved["session"] ?: "",
            method = saved["method"] ?: "",
            callPhone = saved["callPhone"] ?: "",
            verified = saved["verified"] ?: false,
            registration = saved.get<String>("registration")?.let { text -> runCatching { JSONObject(text) }.getOrNull() },
            last = saved["last"] ?: "",
            first = saved["first"] ?: "",
            patronymic = saved["patronymic"] ?: ""
        )
    )
        /**
         * Only this class writes state. Most writes go through change, which also persists them,
         * but password and captchaAnswer assign state directly.
         */
        private set
    /**
     * The single in-flight job. request ignores new calls while it is active.
     */
    private var operation: Job? = null
    /**
     * Each check reads state.session when it runs, so it follows the current session. Snapshots
     * are applied only while the stage is still VERIFY, so a result that arrives after the user
     * has moved on is dropped.
     */
    private val poller = AccessStatusPoller(
        scope = viewModelScope,
        check = { withContext(Dispatchers.IO) { AccountAccessRules.toSnapshot(api.status(state.session)) } },
        onSnapshot = { snapshot ->
            if (state.stage == OnboardingStage.VERIFY) when (snapshot) {
                is AccessStatusSnapshot.Verified -> {
                    // Marking the session verified before prepare means a restore during
                    // preparation resumes at prepare rather than at confirmation.
                    change(state.copy(verified = true)); prepare()
                }
                is AccessStatusSnapshot.Ended -> change(
                    state.copy(
                        stage = OnboardingStage.EXPIRED,
                        error = "Подтверждение истекло. Подтвердите номер ещё раз."
                    )
                )
                // A network failure keeps the stage and the session and only sets a message. The
                // next Pending snapshot clears it.
                AccessStatusSnapshot.NetworkError -> change(
                    state.copy(
                        error = "Нет связи с сервером. Подтверждение сохранено, проверим ещё раз."
                    )
                )
                is AccessStatusSnapshot.Pending -> change(state.copy(error = null))
            }
        }
    )
    /**
     * Set by onStart and onStop. start reads it so that a session begun while the screen is hidden
     * does not poll until onStart.
     */
    private var visible = false

    init {
        // SYNC reloads the profile. LOADING with a session resumes according to the verified flag,
        // and LOADING without one calls start. Other restored stages are left as they are, and a
        // restored VERIFY begins polling only at onStart.
        if (state.stage == OnboardingStage.SYNC) syncProfile()
        else if (state.stage != OnboardingStage.DONE) {
            // A restored session resumes either at preparation or at confirmation.
            if (state.session.isNotBlank() && state.stage == OnboardingStage.LOADING) {
                if (state.verified) prepare()
                else change(state.copy(stage = OnboardingStage.VERIFY))
            } else if (state.stage == OnboardingStage.LOADING) start()
        }
    }

    /**
     * All persisted transitions pass through here. Code, busy, error, password and captcha are
     * never written to the handle. The registration is deep-copied through its JSON text, so
     * stripping the legal texts does not touch the live object.
     */
    private fun change(next: OnboardingState) {
        state = next
        saved["stage"] = next.stage.name
        saved["session"] = next.session
        saved["method"] = next.method
        saved["callPhone"] = next.callPhone
        saved["verified"] = next.verified
        saved["last"] = next.last
        saved["first"] = next.first
        saved["patronymic"] = next.patronymic
        // The saved copy of the registration omits the texts of the legal items.
        saved["registration"] = next.registration?.let { source ->
            JSONObject(source.toString()).also { copy ->
                copy.optJSONObject("legal")?.optJSONArray("items")?.let { items ->
                    repeat(items.length()) { index -> items.optJSONObject(index)?.remove("text") }
                }
            }.toString()
        }
    }

    /**
     * A call made while a job is active returns without effect, so repeated taps are dropped. The
     * retry key is stored first so that retry() repeats this kind of step, and a null stage keeps
     * the current one. For example, a failure during start, at stage LOADING, becomes ERROR with
     * the exception message. A failure in confirm keeps VERIFY and only shows the message.
     */
    private fun request(retry: String, stage: OnboardingStage? = null, work: suspend () -> Unit) {
        if (operation?.isActive == true) return
        saved["retry"] = retry
        change(state.copy(stage = stage ?: state.stage, busy = true, error = null))
        operation = viewModelScope.launch {
            try {
                work()
            } catch (cancelled: CancellationException) {
                // Rethrowing lets coroutine cancellation, such as the scope being cleared, end the
                // job without being shown as an error. The finally block still runs.
                throw cancelled
            } catch (_: OnboardingDisabledException) {
                change(state.copy(stage = OnboardingStage.DISABLED, busy = false, error = null))
            } catch (error: Exception) {
                change(
                    state.copy(
                        stage = if (state.stage == OnboardingStage.LOADING) OnboardingStage.ERROR else state.stage,
                        busy = false,
                        error = error.message ?: "Проверьте подключение и повторите попытку."
                    )
                )
            } finally {
                // Clears busy on every path, including successful work and early return@request
                // exits that never reset it.
                change(state.copy(busy = false))
            }
        }
    }

    fun start() {
        // Stop polling the previous session before starting again.
        poller.stop()
        request("start", OnboardingStage.LOADING) {
            // The number must be 7 followed by exactly ten digits, eleven characters in all. A
            // failed check throws, and because the stage is LOADING this ends in ERROR.
            check(Regex("7[0-9]{10}").matches(state.phone)) { "Вернитесь и проверьте номер телефона" }
            val config = withContext(Dispatchers.IO) { api.config() }
            // The service counts as off only when both flags are false. After setting DISABLED the
            // block returns, and finally clears busy.
            if (!(config.optBoolean("enabled") || config.optBoolean("verification_available"))) {
                change(state.copy(stage = OnboardingStage.DISABLED)); return@request
            }
            val verification = withContext(Dispatchers.IO) { api.start(state.phone) }
            if (verification.success) {
                val sessionId = verification.verificationSessionId
                // The non-blank check guarantees that orEmpty below never produces an empty
                // session.
                check(verification.flow == "mobile_onboarding" && !sessionId.isNullOrBlank()) {
                    "Сервер вернул неподдерживаемый сценарий входа"
                }
                // A new session resets verified, registration and code, so nothing from an earlier
                // session is reused. A null registration also makes prepareResponse take the names
                // from the server profile.
                change(
                    state.copy(
                        stage = OnboardingStage.VERIFY,
                        session = sessionId.orEmpty(),
                        method = verification.verificationMethod,
                        callPhone = verification.callPhone.orEmpty(),
                        verified = false,
                        registration = null,
                        code = ""
                    )
                )
                if (visible) poller.start()
                return@request
            }
            // After a failed start the config is read again. A service switched off in the
            // meantime then shows DISABLED instead of the error text.
            val current = withContext(Dispatchers.IO) { api.config() }
            if (!(current.optBoolean("enabled") || current.optBoolean("verification_available"))) {
                throw OnboardingDisabledException()
            }
            error(verification.errorMessage ?: "Не удалось начать подтверждение. Повторите попытку.")
        }
    }

    fun onStart() {
        visible = true
        // Polling resumes only for an unverified VERIFY stage.
        if (state.stage == OnboardingStage.VERIFY && !state.verified) poller.start()
    }

    fun onStop() {
        visible = false
        poller.stop()
    }

    fun checkNow() {
        if (state.stage == OnboardingStage.VERIFY && !state.verified) poller.checkNow()
    }

    fun code(value: String) {
        // Keeps digits only, at most four. For example, "12a345" becomes "1234", and confirm
        // requires exactly four.
        change(state.copy(code = value.filter { it in '0'..'9' }.take(4), error = null))
    }

    fun confirm() {
        if (state.code.length != 4) return
        request("confirm") {
            val result = withContext(Dispatchers.IO) { api.confirm(state.session, state.code) }
            if (!result.success) {
                // error() throws, so the lines below run only when result.success is true.
                error(result.errorMessage ?: "Не удалось подтвердить номер")
            }
            // Setting verified before preparing means a failed preparation leaves VERIFY with
            // verified true. retry then runs prepare instead of confirming again.
            change(state.copy(verified = true))
            prepareResponse()
        }
    }

    fun prepare() {
        poller.stop()
        request("prepare", OnboardingStage.LOADING) {
            prepareResponse()
        }
    }

    /**
     * Polling is stopped here as well because confirm reaches this method without going through
     * prepare. Any next value outside the four throws. secure_login leads to SECURE and every
     * other value to REGISTRATION. authorize also finishes at once with no accepted versions and
     * no advertising consent.
     */
    private suspend fun prepareResponse() {
        poller.stop()
        val response = withContext(Dispatchers.IO) { api.request("prepare", sessionBody()) }
        val next = response.optString("next")
        check(next in setOf("location", "profile", "secure_login", "authorize")) { "Сервер вернул неизвестный шаг" }
        val profile = response.optJSONObject("profile")
        // Names come from the server only on the first response for a session, while registration
        // is still null. Later responses, such as the one after location, keep what the user
        // typed.
        val replaceName = state.registration === null
        change(
            state.copy(
                stage = if (next == "secure_login") OnboardingStage.SECURE else OnboardingStage.REGISTRATION,
                verified = true,
                registration = response,
                last = if (replaceName) profile.name("last_name") else state.last,
                first = if (replaceName) profile.name("first_name") else state.first,
                patronymic = if (replaceName) profile.name("patronymic") else state.patronymic
            )
        )
        if (next == "authorize") finishResponse(emptyList(), false)
    }

    private fun JSONObject?.name(key: String): String =
        this?.optString(key)?.takeIf { it != "null" }.orEmpty()

    /**
     * The defaults keep the current parts, so a caller can pass only the part that changed.
     */
    fun name(last: String = state.last, first: String = state.first, patronymic: String = state.patronymic) {
        change(state.copy(last = last, first = first, patronymic = patronymic, error = null))
    }

    /**
     * Uses the retry key "prepare", so retry after a failure reruns preparation. Accuracy is
     * floored at one metre, so 0.4 is sent as 1.0. The fix time is sent as an ISO-8601 UTC
     * instant.
     */
    fun location(location: Location) {
        request("prepare") {
            val response = withContext(Dispatchers.IO) {
                val body = sessionBody()
                    .put("longitude", location.longitude)
                    .put("latitude", location.latitude)
                    .put("accuracy_m", location.accuracy.toDouble().coerceAtLeast(1.0))
                    .put("measured_at", Instant.ofEpochMilli(location.time).toString())
                api.request("location", body)
            }
            // An unresolved location keeps the stage and shows a message chosen by reason. Unknown
            // reasons get the GPS accuracy text.
            if (!response.optBoolean("resolved")) {
                change(
                    state.copy(
                        error = when (response.optString("reason")) {
                            "near_boundary", "ambiguous" -> "Вы рядом с границей сервисной зоны. Повторите проверку в другом месте."
                            "outside" -> "Вы вне сервисных городов. Обратитесь в поддержку."
                            else -> "Недостаточная точность GPS. Повторите проверку."
                        }
                    )
                )
                return@request
            }
            prepareResponse()
        }
    }

    fun finish(versions: List<Int>, advertising: Boolean) {
        request("prepare") {
            finishResponse(versions, advertising)
        }
    }

    /**
     * The response is passed to api.storeSession before next is checked, and anything other than
     * "home" throws. The retry key changes to "profile" before SYNC, so a failed profile load
     * retries only that step and not finish.
     */
    private suspend fun finishResponse(versions: List<Int>, advertising: Boolean) {
        val response = withContext(Dispatchers.IO) {
            val body = sessionBody()
                .put("first_name", state.first)
                .put("last_name", state.last)
                .put("patronymic", state.patronymic)
                .put("accepted_version_ids", JSONArray(versions))
                .put("advertising_consent", advertising)
            api.request("finish", body).also(api::storeSession)
        }
        val next = response.optString("next")
        check(next == "home")
        saved["retry"] = "profile"
        change(state.copy(stage = OnboardingStage.SYNC))
        profileResponse()
    }

    private suspend fun profileResponse() {
        val ready = withContext(Dispatchers.IO) { api.profileReady() }
        // A false result throws, leaving SYNC with an error whose retry goes to syncProfile.
        check(ready) { "Вход подтверждён. Не удалось загрузить профиль; повторите подключение." }
        change(state.copy(stage = OnboardingStage.DONE))
    }

    private fun syncProfile() {
        request("profile", OnboardingStage.SYNC) {
            profileResponse()
        }
    }

    /**
     * Switches to password login directly, with no network call.
     */
    fun secure() {
        poller.stop()
        change(
            state.copy(
                stage = OnboardingStage.SECURE,
                busy = false,
                error = null
            )
        )
    }

    fun password(value: String) {
        // Assigned without change, so the password never reaches the saved handle.
        state = state.copy(password = value, error = null)
    }

    fun captchaAnswer(value: String) {
        state = state.copy(captchaAnswer = value)
    }

    fun login() {
        // Full success goes to DONE. A session that is established but not complete goes to SYNC
        // and loads the profile under the retry key "profile". Otherwise the result's captcha and
        // error are shown and the previous answer is cleared.
        request("login") {
            val result = withContext(Dispatchers.IO) {
                api.login(state.phone, state.password, state.captcha?.captchaId, state.captchaAnswer)
            }
            if (result.isSuccess) {
                change(state.copy(stage = OnboardingStage.DONE, password = "", captcha = null, captchaAnswer = ""))
            } else if (result.sessionEstablished) {
                saved["retry"] = "profile"
                change(state.copy(stage = OnboardingStage.SYNC, password = "", captcha = null, captchaAnswer = ""))
                profileResponse()
            } else {
                change(state.copy(captcha = result.captcha, captchaAnswer = "", error = result.errorMessage))
            }
        }
    }

    fun retry() {
        // While verifying, retry re-checks the confirmation instead of repeating the saved operation.
        if (state.stage == OnboardingStage.VERIFY) {
            if (state.verified) prepare() else checkNow()
            return
        }
        // An expired confirmation starts over instead of repeating the saved operation.
        if (state.stage == OnboardingStage.EXPIRED) {
            start()
            return
        }
        // A missing or unrecognised key falls back to start.
        when (saved.get<String>("retry")) {
            "prepare" -> prepare()
            "profile" -> syncProfile()
            "login" -> login()
            "confirm" -> confirm()
            else -> start()
        }
    }

    /**
     * Builds a new object on each call, so callers can add fields without affecting one another.
     */
    internal fun sessionBody(): JSONObject = JSONObject().put("verification_session_id", state.session)

    /**
     * Returns false so the caller can handle back itself. The step applies only from an idle
     * REGISTRATION stage, and verified stays true, so retry from VERIFY runs prepare.
     */
    fun backToConfirmation(): Boolean {
        if (state.stage != OnboardingStage.REGISTRATION || state.busy) return false
        change(state.copy(stage = OnboardingStage.VERIFY))
        return true
    }

    override fun onCleared() {
        // Stops polling before the ViewModel's scope is torn down.
        poller.stop()
        super.onCleared()
    }
}
