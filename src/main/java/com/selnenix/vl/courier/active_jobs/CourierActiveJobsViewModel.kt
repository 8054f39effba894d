/*
 * Keeps a courier's active job list as a state flow, showing the cached copy first and then fresh
 * data from CourierOfflineRepository. Only one load runs at a time. Refresh events and a return to
 * connectivity reload only while the screen is marked visible, which reload sets and
 * onScreenPaused clears. After each fresh load, a polling loop may reload every 5 s. Failed loads
 * keep the last content, marked as cached, or show an error.
 */
package com.selnenix.vl.courier.active_jobs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.courier.CourierJobEvents
import com.selnenix.vl.courier.offline.CourierOfflineRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CourierActiveJobsViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierActiveJobsUiState>(CourierActiveJobsUiState.Loading)
    val uiState: StateFlow<CourierActiveJobsUiState> = _uiState

    private val offline = CourierOfflineRepository(application, userId)
    /**
     * Set by compareAndSet in load, so overlapping calls are dropped rather than queued.
     */
    private val loading = AtomicBoolean(false)
    /**
     * Starts false, so the initial load runs but event-driven reloads wait until reload is called.
     */
    private var visible = false
    private var robotPolling: Job? = null

    init {
        load()
        viewModelScope.launch {
            CourierJobEvents.refreshRequests.collect {
                if (visible) load()
            }
        }
        viewModelScope.launch {
            // Tracks the previous state so a reload happens only on an offline-to-online
            // transition, not on every emission.
            var wasOffline = false
            offline.connection.collect { state ->
                if (state.offline) {
                    (_uiState.value as? CourierActiveJobsUiState.Content)?.let {
                        // Content already on screen is only flagged as cached when the connection
                        // drops; nothing is refetched.
                        _uiState.value = it.copy(fromCache = true)
                    }
                }
                if (visible && wasOffline && !state.offline && state.available) load()
                wasOffline = state.offline
            }
        }
    }

    fun refresh() = load()

    fun reload() {
        visible = true
        load()
    }

    fun onScreenPaused() {
        visible = false
        robotPolling?.cancel()
        robotPolling = null
    }

    // Reloads every 5 s while the screen is visible and some job still awaits a robot result.
    private fun pollRobotResults() {
        if (!visible) return
        // Prevents a second loop while one is still running.
        if (robotPolling?.isActive == true) return
        robotPolling = viewModelScope.launch {
            while (visible && _uiState.value is CourierActiveJobsUiState.Content) {
                val hasActive = (_uiState.value as? CourierActiveJobsUiState.Content)
                    ?.items?.any { it.robotNotification?.inProgress == true } ?: false
                if (!hasActive) return@launch
                delay(5_000L)
                if (!visible) return@launch
                // When offline, no load is made, but the loop keeps running and checks again after
                // another 5 s.
                if (offline.connection.value.available && !offline.connection.value.offline) {
                    load()
                }
            }
        }
    }

    internal fun load() {
        // Returns at once if a load is already in progress.
        if (!loading.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The cache is shown only when no content is displayed yet, so older cached data
                // never replaces what is on screen.
                if (_uiState.value !is CourierActiveJobsUiState.Content) {
                    offline.cachedJobs()?.let { cached ->
                        _uiState.value = CourierActiveJobsUiState.Content(cached, fromCache = true)
                    }
                }
                val fresh = offline.fetchJobs()
                // When offline.valid() is false, the result is discarded and the state is left
                // unchanged.
                if (!offline.valid()) return@launch
                _uiState.value = CourierActiveJobsUiState.Content(fresh)
                pollRobotResults()
                offline.prefetchDetails(fresh)
            } catch (e: Exception) {
                if (!offline.valid()) return@launch
                // Only HTTP 401 or 403 counts as unauthorized; other exceptions give a null code,
                // which is not in the set.
                val unauthorized = (e as? CourierMobileApiHttpException)?.code in setOf(401, 403)
                val previous = _uiState.value as? CourierActiveJobsUiState.Content
                if (unauthorized || previous == null) {
                    _uiState.value = CourierActiveJobsUiState.Error(
                        if (unauthorized) "Доступ к заявкам не подтверждён. Повторите вход."
                        else "Нет сохранённой копии заявок. Подключитесь к интернету и обновите список.",
                    )
                } else {
                    // The failure message is set only when a connection is reported available;
                    // otherwise the previous message stays.
                    _uiState.value = previous.copy(
                        isRefreshing = false,
                        fromCache = true,
                        message = if (offline.connection.value.available) {
                            "Не удалось обновить заявки. Показана последняя сохранённая копия."
                        } else previous.message,
                    )
                }
            } finally {
                // Runs on the early returns too, so the flag is always cleared.
                loading.set(false)
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Returns a CourierActiveJobsViewModel for whatever class is requested, so the cast is
         * unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierActiveJobsViewModel(application, userId) as T
    }
}
