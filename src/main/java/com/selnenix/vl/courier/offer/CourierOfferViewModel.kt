/*
 * Shows one delivery offer to a courier and lets them accept or decline it before a countdown runs
 * out. load and act fetch or change the offer through CourierMobileApi on the IO dispatcher and
 * both end in applyOffer. applyOffer turns the DTO into display strings, publishes them and calls
 * bindTimer. bindTimer picks a deadline and either starts a per-second ticking coroutine or marks
 * the timer none or expired. timerJob and deadlineMs are shared between the timer and act, which
 * checks them before calling the server, and one-shot signals go out through a channel that each
 * event leaves once.
 */
package com.selnenix.vl.courier.offer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierOfferDetailDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.R
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * openedFromPush makes the push-supplied expiry the preferred deadline and enables the auto-close
 * after expiry. pushOfferTimeoutSeconds is the fallback offer window when the server gives no
 * expiry time.
 */
class CourierOfferViewModel(
    application: Application,
    private val userId: Int,
    private val requestId: Int,
    private val openedFromPush: Boolean,
    private val pushOfferTimeoutSeconds: Int,
    private val pushOfferExpiresAt: String?
) : AndroidViewModel(application) {
    /**
     * NavigateToJob is sent only after a successful accept, and AutoClose only after expiry on a
     * screen opened from a push.
     */
    sealed interface OfferEvent {
        data object NavigateToJob : OfferEvent
        data object AutoClose : OfferEvent
    }

    /**
     * Holds the running countdown coroutine; cancelTimer cancels and clears it before every rebind
     * so two loops never write the state at once.
     */
    private var timerJob: Job? = null
    /**
     * Epoch milliseconds of the last resolved deadline, or null when the offer cannot be acted on;
     * isTimerActive reads it against the live clock.
     */
    private var deadlineMs: Long? = null

    private val _uiState = MutableStateFlow(CourierOfferUiState())
    val uiState: StateFlow<CourierOfferUiState> = _uiState.asStateFlow()

    /**
     * Buffered so sends from the coroutines below queue while no collector is attached instead of
     * suspending until the buffer fills.
     */
    private val _events = Channel<OfferEvent>(Channel.BUFFERED)
    val events: Flow<OfferEvent> = _events.receiveAsFlow()

    /**
     * On failure the previous display is kept and only the loading flag and error change; a
     * successful fetch clears the error through applyOffer.
     */
    fun load() {
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { CourierMobileApi.fetchOfferByRequestId(userId, requestId) }
            }.onSuccess { offer ->
                applyOffer(offer)
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, error = CourierErrorUi.message(app(), error)) }
            }
        }
    }

    /**
     * Re-entry is blocked by isActing, and once the deadline has passed the server is not called:
     * the screen shows the expiry message and reloads instead.
     */
    fun act(accept: Boolean) {
        if (_uiState.value.isActing) return
        if (!isTimerActive()) {
            _uiState.update { it.copy(error = getString(R.string.courier_offer_timer_expired)) }
            load()
            return
        }
        // Buttons are disabled before the request starts so a second tap cannot send a duplicate
        // action while this one is in flight.
        _uiState.update { it.copy(actionsEnabled = false, isActing = true) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (accept) CourierMobileApi.acceptOffer(userId, requestId)
                    else CourierMobileApi.declineOffer(userId, requestId)
                }
            }.onSuccess { offer ->
                applyOffer(offer)
                // isActing is reset after applyOffer, so if the offer is still actionable the next
                // tick recomputes actionsEnabled as showActions and not isActing and turns the
                // buttons back on.
                _uiState.update { it.copy(isActing = false) }
                if (accept) {
                    _events.send(OfferEvent.NavigateToJob)
                }
            }.onFailure { error ->
                val message = CourierErrorUi.message(app(), error)
                // isLoading stays true while the follow-up fetch below runs.
                _uiState.update { it.copy(isActing = false, isLoading = true, error = message) }
                // Reload so the screen reflects whatever state the server ended up in after the
                // failure, keeping the failure message visible.
                runCatching {
                    withContext(Dispatchers.IO) { CourierMobileApi.fetchOfferByRequestId(userId, requestId) }
                }.onSuccess { offer ->
                    applyOffer(offer)
                    // applyOffer always sets error to null, so the action's failure message is
                    // written back afterwards.
                    _uiState.update { it.copy(error = message) }
                }.onFailure {
                    // If the reload also fails, the old display stays with the action's error
                    // message.
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Missing request fields become "-" or a placeholder string, and when deliveryMinutes is
     * present the deadline text gets " · N мин" appended. statusRaw is trimmed and lowercased,
     * while the label is built from the raw status.
     */
    private fun applyOffer(offer: CourierOfferDetailDto) {
        val context = app()
        val request = offer.request
        val timezone = request?.pickupPoint?.serviceCityTimezone
        val normalizedOfferStatus = offer.status.trim().lowercase()
        val display = OfferDisplay(
            statusRaw = normalizedOfferStatus,
            statusLabel = CourierStatusUi.offerLabel(context, offer.status),
            requestStatusText = context.getString(
                R.string.courier_offer_request_status_label,
                CourierStatusUi.requestLabel(context, request?.status)
            ),
            pointText = context.getString(
                R.string.courier_request_point_full_label,
                request?.pickupPoint?.title ?: context.getString(R.string.courier_request_point_unknown),
                request?.pickupPoint?.address ?: "-"
            ),
            addressText = context.getString(
                R.string.courier_request_delivery_address_label,
                request?.deliveryAddress ?: "-"
            ),
            recipientText = context.getString(
                R.string.courier_offer_recipient_label,
                "${request?.recipientName ?: "-"} • ${request?.recipientPhone ?: "-"}"
            ),
            commentText = context.getString(
                R.string.courier_request_comment_label,
                request?.customerComment ?: context.getString(R.string.courier_comment_empty)
            ),
            scheduleText = context.getString(
                R.string.courier_request_schedule_label,
                CourierFormatters.dateTime(request?.scheduledFor, timezone)
            ),
            deadlineText = context.getString(
                R.string.courier_request_deadline_label,
                resolveDeadlineLabel(
                    request?.deliveryDeadlineAt,
                    request?.scheduledFor,
                    timezone,
                    request?.deliveryMinutes
                )
            ) + request?.deliveryMinutes?.let { " · $it мин" }.orEmpty()
        )
        // Only "sent" and "viewed" offers get buttons and a timer; because of the normalization
        // above, " Sent " also counts.
        val canAct = display.statusRaw == "sent" || display.statusRaw == "viewed"
        val requestStatus = request?.status
        // The request status is compared exactly as received, without trimming or lowercasing.
        val hasActiveJob = requestStatus == "accepted" || requestStatus == "to_pickup" || requestStatus == "arrived_pickup" || requestStatus == "picked_up" || requestStatus == "on_the_way"

        _uiState.update {
            it.copy(
                isLoading = false,
                actionMessage = null,
                display = display,
                showActions = canAct,
                showCurrentJob = hasActiveJob,
                error = null
            )
        }
        // bindTimer runs after this update and then sets actionsEnabled and timerState, which this
        // update leaves untouched.
        bindTimer(offer, canAct)
    }

    /**
     * An offer that cannot be acted on gets timerState NONE and no deadline. A null deadline gives
     * UNKNOWN, a past deadline goes straight to expiry, and any other deadline starts the ticking
     * loop.
     */
    private fun bindTimer(offer: CourierOfferDetailDto, canAct: Boolean) {
        cancelTimer()
        if (!canAct) {
            deadlineMs = null
            _uiState.update { it.copy(actionsEnabled = false, timerState = OfferTimerState.NONE) }
            return
        }

        val now = System.currentTimeMillis()
        val deadline = resolveOfferDeadlineMs(offer, now)
        deadlineMs = deadline
        if (deadline == null) {
            _uiState.update { it.copy(actionsEnabled = false, timerState = OfferTimerState.UNKNOWN) }
            return
        }
        if (deadline <= now) {
            applyExpired()
            return
        }
        startTicking(deadline)
    }

    /**
     * Remaining seconds use integer division. With a deadline 2500 ms ahead the ticks show 2 and
     * then 1; at 500 ms left the value is 0, the loop breaks, and expiry shows about half a second
     * early.
     */
    private fun startTicking(deadline: Long) {
        timerJob = viewModelScope.launch {
            while (isActive) {
                val remaining = (deadline - System.currentTimeMillis()) / 1000L
                if (remaining <= 0L) break
                _uiState.update {
                    it.copy(
                        actionsEnabled = it.showActions && !it.isActing,
                        timerState = OfferTimerState.ACTIVE,
                        remainingSeconds = remaining
                    )
                }
                delay(1000)
            }
            // Cancellation arrives through delay as an exception, so a ticker cancelled by
            // cancelTimer never reaches this call; only a natural break does.
            applyExpired()
        }
    }

    /**
     * The auto-close coroutine is not stored in timerJob, so a later cancelTimer does not stop it,
     * and AutoClose is sent 1.8 s after expiry.
     */
    private fun applyExpired() {
        cancelTimer()
        _uiState.update {
            it.copy(
                actionsEnabled = false,
                timerState = OfferTimerState.EXPIRED,
                error = getString(R.string.courier_offer_timer_expired)
            )
        }
        if (openedFromPush) {
            viewModelScope.launch {
                delay(AUTO_CLOSE_AFTER_TIMEOUT_MS)
                _events.send(OfferEvent.AutoClose)
            }
        }
    }

    /**
     * This reads the clock directly instead of relying on the last tick, so it is correct between
     * ticks as well.
     */
    private fun isTimerActive(): Boolean {
        if (!_uiState.value.showActions) return false
        val deadline = deadlineMs ?: return false
        return deadline > System.currentTimeMillis()
    }

    private fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    override fun onCleared() {
        cancelTimer()
        super.onCleared()
    }

    /**
     * The deadline is chosen in this order: the push expiry (only when opened from a push), the
     * offer's expiredAt, then sentAt plus the timeout. If none of these parse, it is now plus the
     * timeout. Example: sentAt 12:00:00Z with a 60-second timeout gives 12:01:00Z.
     */
    private fun resolveOfferDeadlineMs(offer: CourierOfferDetailDto, nowMs: Long): Long? {
        if (openedFromPush) {
            parseIsoToEpochMs(pushOfferExpiresAt)?.let { return it }
        }
        parseIsoToEpochMs(offer.expiredAt)?.let { return it }
        val sentAt = parseIsoToEpochMs(offer.sentAt)
        if (sentAt != null) {
            // Multiplying by 1000L widens to Long, so large timeouts cannot overflow Int.
            return sentAt + pushOfferTimeoutSeconds * 1000L
        }
        return nowMs + pushOfferTimeoutSeconds * 1000L
    }

    /**
     * runCatching is inline, so the first parser that succeeds returns from the whole function.
     * Instant handles Z-suffixed text, OffsetDateTime handles numeric offsets and ZonedDateTime
     * handles region ids. Text with no zone at all yields null.
     */
    private fun parseIsoToEpochMs(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        runCatching { return Instant.parse(value).toEpochMilli() }
        runCatching { return OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        runCatching { return ZonedDateTime.parse(value).toInstant().toEpochMilli() }
        return null
    }

    /**
     * An explicit deadline wins. Otherwise the label is the scheduled time plus deliveryMinutes,
     * or 75 minutes when that is null or not positive, and the literal text "null" counts as
     * absent. Example: 10:00 with 30 minutes gives 10:30, and with 0 minutes gives 11:15.
     */
    private fun resolveDeadlineLabel(
        deadlineRaw: String?,
        scheduledForRaw: String?,
        serviceTimezoneRaw: String?,
        deliveryMinutes: Int?
    ): String {
        val deadline = deadlineRaw?.trim().orEmpty()
        if (deadline.isNotBlank() && !deadline.equals("null", ignoreCase = true)) {
            return CourierFormatters.dateTime(deadline, serviceTimezoneRaw)
        }

        val scheduled = scheduledForRaw?.trim().orEmpty()
        if (scheduled.isNotBlank() && !scheduled.equals("null", ignoreCase = true)) {
            val minutes = deliveryMinutes?.takeIf { it > 0 } ?: 75
            val derived = runCatching {
                // LocalDateTime.parse rejects text with an offset or Z, and in that case the
                // unshifted scheduled time is formatted instead.
                LocalDateTime.parse(scheduled)
                    .plusMinutes(minutes.toLong())
                    .toString()
            }.getOrNull()
            return CourierFormatters.dateTime(derived ?: scheduled, serviceTimezoneRaw)
        }

        return getString(R.string.courier_create_request_schedule_empty)
    }

    private fun app(): Application = getApplication()
    private fun getString(resId: Int): String = app().getString(resId)

    /**
     * Passes the screen's arguments straight into the constructor and returns a
     * CourierOfferViewModel whatever modelClass is requested.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
        private val openedFromPush: Boolean,
        private val pushOfferTimeoutSeconds: Int,
        private val pushOfferExpiresAt: String?
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CourierOfferViewModel(
                application = application,
                userId = userId,
                requestId = requestId,
                openedFromPush = openedFromPush,
                pushOfferTimeoutSeconds = pushOfferTimeoutSeconds,
                pushOfferExpiresAt = pushOfferExpiresAt
            ) as T
        }
    }
    
    companion object {
        /**
         * The pause between showing expiry and sending AutoClose on push-opened screens.
         */
        private const val AUTO_CLOSE_AFTER_TIMEOUT_MS = 1_800L
    }
}
