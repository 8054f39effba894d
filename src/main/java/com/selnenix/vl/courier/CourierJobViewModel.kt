package com.selnenix.vl.courier

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestDetailDto
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.courier.location.CourierLocationEngine
import com.selnenix.vl.ordercall.OrderCallController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One delivery job of the courier: loads it, moves it through its status steps after a
 * hold-to-confirm, checks the GPS fix on arrival at the pickup point and the recipient's age for
 * 18+ goods on delivery, hands cash over to the point and places calls about the order.
 */
class CourierJobViewModel(
    application: Application,
    private val userId: Int,
    private val requestId: Int,
) : AndroidViewModel(application) {

    sealed interface ChatEvent {
        data object OpenCityChat : ChatEvent
    }

    private val _uiState = MutableStateFlow<JobUiState>(JobUiState.Loading)
    internal val uiState: StateFlow<JobUiState> = _uiState

    private val _holdState = MutableStateFlow<HoldState>(HoldState.Idle)
    val holdState: StateFlow<HoldState> = _holdState

    /** Pickup note or the point's arrival QR code, sent with the next status change. */
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note

    private val _cityChatEvents = MutableSharedFlow<ChatEvent>(extraBufferCapacity = 1)
    val cityChatEvents: SharedFlow<ChatEvent> = _cityChatEvents

    val orderCall = OrderCallController(application, viewModelScope)

    private val locationEngine = CourierLocationEngine.get(application)
    private var holdJob: Job? = null
    private var loadJob: Job? = null

    init {
        load()
        // Pushes and other screens ask for a fresh copy of this job through CourierJobEvents.
        viewModelScope.launch {
            CourierJobEvents.refreshRequests.collect { id -> if (id == requestId) load() }
        }
    }

    fun onResumed() = refreshOnResume()

    fun onPaused() = onScreenPaused()

    fun refreshOnResume() {
        locationEngine.acquire(this)
        orderCall.onResume()
        load()
    }

    fun onScreenPaused() {
        // A hold never completes while the screen is away, so no status leaves unseen.
        cancelHold()
        locationEngine.release(this)
        orderCall.onPause()
    }

    fun openCityChat() {
        _cityChatEvents.tryEmit(ChatEvent.OpenCityChat)
    }

    fun load() {
        if (loadJob?.isActive == true) return
        val previous = _uiState.value as? JobUiState.Content
        if (previous == null) _uiState.value = JobUiState.Loading
        loadJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (requestId > 0) CourierMobileApi.fetchJobById(userId, requestId) else CourierMobileApi.fetchCurrentJob(userId)
                }
            }.onSuccess { job ->
                val latest = _uiState.value as? JobUiState.Content ?: previous
                _uiState.value = when {
                    job == null -> JobUiState.Empty
                    latest != null -> latest.copy(job = job, fromCache = false)
                    else -> JobUiState.Content(job)
                }
                job?.let { orderCall.bind(OrderCallRef.CourierRequest(it.id)) }
            }.onFailure { error ->
                // A loaded job stays on screen with the error as a notice.
                val message = CourierErrorUi.message(getApplication(), error)
                val latest = _uiState.value as? JobUiState.Content ?: previous
                _uiState.value = latest?.copy(noticeMessage = message) ?: JobUiState.Error(message)
            }
        }
    }

    fun updateNote(text: String) {
        _note.value = text
    }

    /** Starts the hold for [status]; the change is sent once the hold runs its full time. */
    fun startHold(status: String) {
        val content = _uiState.value as? JobUiState.Content ?: return
        if (content.isStatusUpdating || _holdState.value != HoldState.Idle) return
        holdJob = viewModelScope.launch {
            var elapsed = 0L
            while (elapsed < HOLD_DURATION_MS) {
                _holdState.value = HoldState.Holding(
                    targetStatus = status,
                    fraction = elapsed.toFloat() / HOLD_DURATION_MS,
                    secondsLeft = ((HOLD_DURATION_MS - elapsed + 999) / 1000).toInt(),
                )
                delay(HOLD_TICK_MS)
                elapsed += HOLD_TICK_MS
            }
            _holdState.value = HoldState.Confirming
            confirmStatus(status)
            _holdState.value = HoldState.Idle
        }
    }

    fun cancelHold() {
        if (_holdState.value is HoldState.Holding) {
            holdJob?.cancel()
            _holdState.value = HoldState.Idle
        }
    }

    private fun confirmStatus(status: String) {
        val content = _uiState.value as? JobUiState.Content ?: return
        when {
            // Arrival is reported with a reliable GPS fix; without one the courier is asked first.
            status == "arrived_pickup" -> {
                val fix = locationEngine.reliableFix()
                if (fix == null) {
                    _uiState.value = content.copy(forceArrivalConfirmationRequired = true)
                } else {
                    sendStatus(status, fix.lat, fix.lng, fix.accuracyM)
                }
            }
            // 18+ goods are handed over only after the courier checked the recipient's age.
            status == "delivered" && content.job.containsEnergyDrinks18Plus && content.job.recipientAgeCheckStatus != "confirmed" ->
                _uiState.value = content.copy(recipientAgeCheckRequired = true)
            else -> sendStatus(status)
        }
    }

    /**
     * Tries up to [FORCED_ARRIVAL_CHECKS] more times for a fix, a second apart; after the last
     * failure the arrival is sent without coordinates and the service is told so by their absence.
     */
    fun confirmForcedArrival() {
        val content = _uiState.value as? JobUiState.Content ?: return
        _uiState.value = content.copy(forceArrivalConfirmationRequired = false, isStatusUpdating = true)
        viewModelScope.launch {
            repeat(FORCED_ARRIVAL_CHECKS) { attempt ->
                locationEngine.reliableFix()?.let { fix ->
                    sendStatus("arrived_pickup", fix.lat, fix.lng, fix.accuracyM)
                    return@launch
                }
                if (attempt < FORCED_ARRIVAL_CHECKS - 1) delay(1_000)
            }
            sendStatus("arrived_pickup")
        }
    }

    fun dismissForcedArrivalConfirmation() {
        val content = _uiState.value as? JobUiState.Content ?: return
        _uiState.value = content.copy(forceArrivalConfirmationRequired = false)
    }

    fun confirmRecipientAgeAndDeliver() {
        val content = _uiState.value as? JobUiState.Content ?: return
        _uiState.value = content.copy(recipientAgeCheckRequired = false)
        sendStatus("delivered")
    }

    fun dismissRecipientAgeCheck() {
        val content = _uiState.value as? JobUiState.Content ?: return
        _uiState.value = content.copy(recipientAgeCheckRequired = false)
    }

    fun handOverCustomerCash() {
        runJobCall { CourierMobileApi.handOverCustomerCash(userId, it.id) }
    }

    fun startOrderCall() {
        orderCall.startCall()
    }

    /** Dials the pickup point's phone in the system dialer. */
    fun startPickupCall() {
        val content = _uiState.value as? JobUiState.Content ?: return
        val phone = pickupPointContact(content.job).dialablePhone ?: return
        getApplication<Application>().startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun sendStatus(status: String, lat: Double? = null, lng: Double? = null, accuracyM: Double? = null) {
        val entered = _note.value.trim()
        // The point's arrival QR code is sent whole as the proof token and never as a note.
        val proofToken = entered.takeIf { it.startsWith(ARRIVAL_PROOF_PREFIX, ignoreCase = true) }
        val pickupNote = entered.takeIf { it.isNotBlank() && proofToken == null }
        runJobCall(clearNote = true) {
            CourierMobileApi.updateJobStatus(userId, it.id, status, pickupNote, lat, lng, accuracyM, proofToken)
        }
    }

    private fun runJobCall(clearNote: Boolean = false, call: (CourierRequestDetailDto) -> CourierRequestDetailDto) {
        val content = _uiState.value as? JobUiState.Content ?: return
        _uiState.value = content.copy(isStatusUpdating = true, noticeMessage = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { call(content.job) } }
                .onSuccess { updated ->
                    if (clearNote) _note.value = ""
                    _uiState.value = content.copy(job = updated, isStatusUpdating = false, noticeMessage = null, forceArrivalConfirmationRequired = false)
                }
                .onFailure { error ->
                    _uiState.value = content.copy(isStatusUpdating = false, noticeMessage = CourierErrorUi.message(getApplication(), error))
                }
        }
    }

    override fun onCleared() {
        locationEngine.release(this)
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CourierJobViewModel(application, userId, requestId) as T
    }

    private companion object {
        const val HOLD_DURATION_MS = 1_000L
        const val HOLD_TICK_MS = 100L
        const val FORCED_ARRIVAL_CHECKS = 10
        const val ARRIVAL_PROOF_PREFIX = "zvl-point-arrival:v1:"
    }
}
