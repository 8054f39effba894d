/*
 * Holds the screen state for one dispatch request: loading its detail, confirming and sending a
 * courier assignment, and searching candidate couriers in a dialog. Every change replaces the
 * single state object in a StateFlow with an updated copy. One-off notices go through a buffered
 * channel exposed as a flow. Network calls run on the IO dispatcher inside runCatching, so
 * failures become state fields or messages instead of thrown exceptions. Assignment takes two
 * steps: askAssign stores a pending courier, and confirmAssign sends it. All candidate loads share
 * one job, so each newer load cancels the older one.
 */
package com.selnenix.vl.courier.dispatch

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.selnenix.vl.CourierDispatchCourierDto
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class CourierDispatchRequestViewModel(
    application: Application,
    val userId: Int,
    val requestId: Int,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CourierDispatchRequestState())
    val state: StateFlow<CourierDispatchRequestState> = _state

    /**
     * A channel rather than state, so each notice is delivered once and not replayed on
     * resubscription; the buffer lets send return without a collector until it fills.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Latest candidate load, kept so loadCandidates can cancel it before starting the next one.
     */
    private var candidatesJob: Job? = null

    init {
        load()
    }

    // ── Заявка ──────────────────────────────────────────────────────────

    fun load() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { CourierMobileApi.fetchDispatchRequest(userId, requestId) }
            }
            result.onSuccess { dto ->
                _state.value = _state.value.copy(isLoading = false, detail = dto, error = null)
            }
            // On failure detail is left untouched, so any previously loaded detail stays alongside
            // the error.
            result.onFailure { e ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = CourierErrorUi.message(getApplication(), e),
                )
            }
        }
    }

    // ── Назначение ───────────────────────────────────────────────────────

    fun askAssign(courier: CourierDispatchCourierDto) {
        _state.value = _state.value.copy(confirmCourier = courier)
    }

    fun dismissAssign() {
        _state.value = _state.value.copy(confirmCourier = null)
    }

    fun confirmAssign() {
        // Does nothing unless askAssign has stored a courier awaiting confirmation.
        val courier = _state.value.confirmCourier ?: return
        // Blocks a second assignment while one is in flight; assigningUserId is set before
        // launching and cleared on both success and failure.
        if (_state.value.assigningUserId != null) return
        // Clearing confirmCourier in the same update closes the confirmation at once, while
        // assigningUserId marks which courier is being sent.
        _state.value = _state.value.copy(assigningUserId = courier.courierUserId, confirmCourier = null)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    CourierMobileApi.assignDispatchCourier(
                        userId = userId,
                        requestId = requestId,
                        courierUserId = courier.courierUserId,
                    )
                }
            }
            // The detail returned by the server replaces the current one, and the candidate dialog
            // is closed because its list no longer applies.
            result.onSuccess { dto ->
                _state.value = _state.value.copy(
                    assigningUserId = null,
                    detail = dto,
                    candidates = _state.value.candidates.copy(isOpen = false),
                )
                _messages.send("Курьер ${courier.name} назначен")
            }
            result.onFailure { e ->
                _state.value = _state.value.copy(assigningUserId = null)
                _messages.send(CourierErrorUi.message(getApplication(), e))
            }
        }
    }

    // ── Диалог выбора ────────────────────────────────────────────────────

    fun openCandidates() {
        _state.value = _state.value.copy(candidates = _state.value.candidates.copy(isOpen = true))
        // Opening loads straight away with whatever query and showAll are already stored.
        loadCandidates(debounce = false)
    }

    fun closeCandidates() {
        _state.value = _state.value.copy(candidates = _state.value.candidates.copy(isOpen = false))
    }

    fun setCandidatesQuery(query: String) {
        _state.value = _state.value.copy(candidates = _state.value.candidates.copy(query = query))
        // Each keystroke cancels the previous job during its 350 ms wait, so quickly typing "ab"
        // sends only the "ab" request.
        loadCandidates(debounce = true)
    }

    fun setCandidatesShowAll(showAll: Boolean) {
        _state.value = _state.value.copy(candidates = _state.value.candidates.copy(showAll = showAll))
        loadCandidates(debounce = false)
    }

    private fun loadCandidates(debounce: Boolean) {
        // Cancelling also discards a slower earlier response, so it cannot overwrite newer items.
        candidatesJob?.cancel()
        candidatesJob = viewModelScope.launch {
            if (debounce) delay(350) // дебаунс для строки поиска
            // Query and showAll are read after the delay, so the latest values are the ones sent.
            val cs = _state.value.candidates
            _state.value = _state.value.copy(candidates = cs.copy(isLoading = true, error = null))
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    CourierMobileApi.fetchDispatchCandidates(
                        userId = userId,
                        requestId = requestId,
                        query = cs.query,
                        showAll = cs.showAll,
                    )
                }
            }
            result.onSuccess { list ->
                val cur = _state.value.candidates
                _state.value = _state.value.copy(candidates = cur.copy(items = list, isLoading = false))
            }
            result.onFailure { e ->
                val cur = _state.value.candidates
                _state.value = _state.value.copy(
                    candidates = cur.copy(isLoading = false, error = CourierErrorUi.message(getApplication(), e)),
                )
            }
        }
    }

    // ── Factory ──────────────────────────────────────────────────────────

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: this factory always builds this view model, whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierDispatchRequestViewModel(application, userId, requestId) as T
    }
}
