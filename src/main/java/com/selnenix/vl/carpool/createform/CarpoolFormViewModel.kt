/*
 * Holds the editable state of a carpool form for either a ride offer or a ride request, and
 * publishes it as JSON through CarpoolApi. The initial state gets a rounded default time in the
 * Moscow zone, and init then loads compensation and promotion settings over the network. When
 * those settings arrive they narrow what the user may pick. The UI changes fields through the
 * on/set/toggle methods, reads uiState, and receives one-shot toasts and the publish confirmation
 * from the events flow.
 */
package com.selnenix.vl.carpool.createform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.resolveWebSessionCookie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class CarpoolFormViewModel(
    application: Application,
    mode: FormMode,
) : AndroidViewModel(application) {

    /**
     * Builds the view model with the given Application and FormMode, because the default factory
     * cannot pass these constructor arguments.
     */
    class Factory(
        private val application: Application,
        private val mode: FormMode,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CarpoolFormViewModel(application, mode) as T
        }
    }

    /**
     * One-shot signals for the screen, kept apart from uiState so a toast or navigation is not
     * replayed when the state is collected again.
     */
    sealed interface FormEvent {
        data class ShowToast(val message: String) : FormEvent
        data object Published : FormEvent
    }

    private val authRepository: AuthRepositoryImpl = AuthRepositoryImpl(application.applicationContext)
    private val moscowZone = ZoneId.of("Europe/Moscow")

    /**
     * The date is moved to tomorrow when the rounded default time is earlier than the current time
     * of day. For example, at 23:35 the default becomes 00:10, which is earlier than 23:35, so the
     * form starts on the next day.
     */
    private val _uiState = MutableStateFlow(
        defaultRoundedTime().let { defaultTime ->
            val now = ZonedDateTime.now(moscowZone)
            CarpoolFormUiState(
                mode = mode,
                date = if (defaultTime < now.toLocalTime()) now.toLocalDate().plusDays(1) else now.toLocalDate(),
                time = defaultTime,
            )
        },
    )
    val uiState: StateFlow<CarpoolFormUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets sends complete even before the screen starts collecting.
     * receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<FormEvent>(Channel.BUFFERED)
    val events: Flow<FormEvent> = _events.receiveAsFlow()

    init {
        loadSettings()
    }

    fun onFrom(v: String) = _uiState.update { it.copy(from = v) }
    fun onTo(v: String) = _uiState.update { it.copy(to = v) }
    fun onComment(v: String) = _uiState.update { it.copy(comment = v) }

    /**
     * Keeps digits only, so "1 5a0" becomes "150". Range checks wait until publish.
     */
    fun onCompAmount(v: String) = _uiState.update { it.copy(compAmount = v.filter { ch -> ch.isDigit() }) }

    /**
     * Choosing NONE clears the amount, so a stale number is never sent once compensation is
     * switched off.
     */
    fun setCompType(type: CompType) = _uiState.update { state ->
        if (type == CompType.NONE) {
            state.copy(compType = type, compAmount = "")
        } else {
            state.copy(compType = type)
        }
    }

    /**
     * Keeps seats within 1..maxSeats. A press past either bound leaves the state unchanged.
     */
    fun incSeats() = _uiState.update { if (it.seats < it.maxSeats) it.copy(seats = it.seats + 1) else it }
    fun decSeats() = _uiState.update { if (it.seats > 1) it.copy(seats = it.seats - 1) else it }

    fun setDate(date: LocalDate) = _uiState.update { it.copy(date = date) }
    fun setTime(time: LocalTime) = _uiState.update { it.copy(time = time.withSecond(0).withNano(0)) }

    /**
     * Ignored while the promotion is disabled, so settings that forbid it cannot be bypassed from
     * the UI.
     */
    fun togglePush() = _uiState.update { state ->
        if (!state.promoPushEnabled) state
        else state.copy(promoPushChecked = !state.promoPushChecked)
    }

    fun toggleHighlight() = _uiState.update { state ->
        if (!state.promoHighlightEnabled) state
        else state.copy(promoHighlightChecked = !state.promoHighlightChecked)
    }

    /**
     * The cookie and user id are read on the calling thread before the coroutine starts. Only the
     * fetch runs on IO, and any exception there is turned into null by runCatching.
     */
    private fun loadSettings() {
        val cookie = resolveWebSessionCookie(authRepository)
        val userId = authRepository.currentProfile?.id?.takeIf { it > 0L }

        viewModelScope.launch {
            val settings = runCatching {
                withContext(Dispatchers.IO) {
                    CarpoolApi.fetchCompensationSettings(cookie, userId)
                }
            }.getOrNull()

            if (settings == null) {
                applyDefaultsIfMissing()
                return@launch
            }

            val driverVerified = authRepository.currentProfile?.driverVerified == true
            val promo = settings.promotion
            // The promotion is usable if settings allow it for verified drivers or the current
            // profile is a verified driver. Push and highlight each also need their own server
            // flag.
            val promoAvailableUi = promo.availableForVerifiedDriver || driverVerified
            val promoPushUi = promoAvailableUi && promo.pushEnabled
            val promoHighlightUi = promoAvailableUi && promo.highlightEnabled

            _uiState.update { state ->
                val nextType = when {
                    state.compType == CompType.FUEL && !settings.enableFuel -> CompType.NONE
                    state.compType == CompType.COFFEE && !settings.enableCoffee -> CompType.NONE
                    else -> state.compType
                }
                state.copy(
                    compType = nextType,
                    compAmount = if (nextType == CompType.NONE) "" else state.compAmount,
                    compEnabledFuel = settings.enableFuel,
                    compEnabledCoffee = settings.enableCoffee,
                    compMinRub = settings.minRub,
                    compMaxRub = settings.maxRub,
                    promoCanUse = promoAvailableUi,
                    promoPushEnabled = promoPushUi,
                    promoHighlightEnabled = promoHighlightUi,
                    promoPushChecked = state.promoPushChecked && promoAvailableUi && promo.pushEnabled,
                    promoHighlightChecked = state.promoHighlightChecked && promoAvailableUi && promo.highlightEnabled,
                    promoPushPrice = promo.pushPriceTokens,
                    promoHighlightPrice = promo.highlightPriceTokens,
                    promoBalance = promo.currentBalanceTokens,
                )
            }
        }
    }

    private fun applyDefaultsIfMissing() {
        // Settings could not be loaded; the initial state's defaults stay.
    }

    fun publish() {
        val state = _uiState.value
        // Stops a second tap while a request is in flight from sending a duplicate.
        if (state.isPublishing) return

        if (state.to.trim().isBlank()) {
            toast(getString(R.string.carpool_validation_destination))
            return
        }

        val compTypeApi = when (state.compType) {
            CompType.FUEL -> "fuel"
            CompType.COFFEE -> "coffee"
            CompType.NONE -> null
        }
        // Validation stops at the first failure and shows one toast. For example, with compMinRub
        // 100, an amount of "50" is rejected by the minimum check and the maximum is never
        // checked.
        val compAmountValue = if (compTypeApi == null) {
            null
        } else {
            val value = state.compAmount.trim().toIntOrNull()
            if (value == null) {
                toast(getString(R.string.carpool_compensation_validation_number))
                return
            }
            if (value < state.compMinRub) {
                toast(getString(R.string.carpool_compensation_validation_min, state.compMinRub))
                return
            }
            if (value > state.compMaxRub) {
                toast(getString(R.string.carpool_compensation_validation_max, state.compMaxRub))
                return
            }
            value
        }

        // A missing cookie and a missing or non-positive user id both end with the same
        // auth-required toast, and nothing is sent.
        val cookie = resolveWebSessionCookie(authRepository)
        if (cookie.isNullOrBlank()) {
            toast(getString(R.string.carpool_auth_required))
            return
        }
        val publisherUserId = authRepository.currentProfile?.id?.takeIf { it > 0L }
        if (publisherUserId == null) {
            toast(getString(R.string.carpool_auth_required))
            return
        }

        // The payload is built from the snapshot taken at the start, so edits made during the
        // request do not change what is sent.
        val body = buildPayload(state, compTypeApi, compAmountValue)
        _uiState.update { it.copy(isPublishing = true) }

        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    if (state.mode == FormMode.RIDE) {
                        CarpoolApi.createRide(cookie, body, publisherUserId)
                    } else {
                        CarpoolApi.createRequest(cookie, body, publisherUserId)
                    }
                }
            }
            // On success only Published is emitted and isPublishing stays true. On failure the
            // flag is reset so the user can retry.
            result.fold(
                onSuccess = {
                    _events.send(FormEvent.Published)
                },
                onFailure = { error ->
                    _uiState.update { it.copy(isPublishing = false) }
                    val message = CarpoolErrorMessage.toUserMessage(
                        error,
                        getString(
                            if (state.mode == FormMode.RIDE) {
                                R.string.carpool_publish_ride_error
                            } else {
                                R.string.carpool_publish_request_error
                            },
                        ),
                        getString(R.string.carpool_auth_required),
                    )
                    if (state.mode == FormMode.RIDE && isInsufficientBalance(message)) {
                        _uiState.update {
                            it.copy(promoPushChecked = false, promoHighlightChecked = false)
                        }
                        toast(getString(R.string.carpool_promotion_auto_unchecked))
                    }
                    toast(message)
                },
            )
        }
    }

    /**
     * Rides send an exact departAt instant plus seats. Requests send a local date, a "timeAfter"
     * time and seatsNeeded. Blank optional fields are sent as JSON null.
     */
    private fun buildPayload(
        state: CarpoolFormUiState,
        compensationType: String?,
        compensationAmount: Int?,
    ): JSONObject {
        val root = JSONObject()
        root.put("fromCity", state.from.trim())
        root.put("toCity", state.to.trim())
        if (state.mode == FormMode.RIDE) {
            // The date and time are combined in the Moscow zone and formatted with that zone's
            // offset, so the server gets an unambiguous instant.
            val time = ZonedDateTime.of(state.date, state.time.withSecond(0).withNano(0), moscowZone)
            root.put("departAt", time.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            root.put("seats", state.seats)
        } else {
            root.put("date", state.date.format(DateTimeFormatter.ISO_LOCAL_DATE))
            root.put("timeAfter", state.time.format(DateTimeFormatter.ofPattern("HH:mm")))
            root.put("seatsNeeded", state.seats)
        }
        root.put("comment", if (state.comment.trim().isBlank()) JSONObject.NULL else state.comment.trim())
        if (compensationType == null) {
            root.put("compensationType", JSONObject.NULL)
            root.put("compensationAmount", JSONObject.NULL)
        } else {
            root.put("compensationType", compensationType)
            root.put("compensationAmount", compensationAmount)
        }
        if (state.mode == FormMode.RIDE) {
            // A promotion is requested only if it is both checked and currently enabled, which
            // guards against a checked flag left over from older settings.
            root.put("promotionPush", state.promoPushChecked && state.promoPushEnabled)
            root.put("promotionHighlight", state.promoHighlightChecked && state.promoHighlightEnabled)
        }
        return root
    }

    /**
     * Matches the user message on word stems, in Russian or English, for "insufficient" together
     * with a currency word. This works only as long as CarpoolErrorMessage keeps such wording.
     */
    private fun isInsufficientBalance(message: String): Boolean {
        val lower = message.lowercase()
        return (lower.contains("недостат") || lower.contains("insufficient"))
            && (lower.contains("кристалл") || lower.contains("токен") || lower.contains("token"))
    }

    private fun defaultRoundedTime(): LocalTime {
        val base = LocalTime.now(moscowZone).plusMinutes(30)
        // Rounds the minute up to the next multiple of ten. For example, 14:07 plus 30 minutes is
        // 14:37, which becomes 14:40. At 14:23 the base is 14:53, which rounds to 60, so the
        // result is 15:00.
        val roundedMinutes = (((base.minute + 9) / 10) * 10)
        return if (roundedMinutes >= 60) {
            // plusHours wraps past midnight, so 23:55 becomes 00:00, and the date logic in the
            // initial state handles the day change.
            base.plusHours(1).withMinute(0).withSecond(0).withNano(0)
        } else {
            base.withMinute(roundedMinutes).withSecond(0).withNano(0)
        }
    }

    /**
     * send is a suspend function, so each toast is posted from its own coroutine, which lets the
     * synchronous validation paths return at once.
     */
    private fun toast(message: String) {
        viewModelScope.launch {
            _events.send(FormEvent.ShowToast(message))
        }
    }

    /**
     * Resolves strings through the Application context rather than an Activity, which is the only
     * context this view model holds.
     */
    private fun getString(@androidx.annotation.StringRes resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)
}
