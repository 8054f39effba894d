/*
 * Fetches a partner's online map for one user on the IO dispatcher, publishes the result through a
 * read-only state flow, and polls again on a timer. load() marks the state as loading, fetches,
 * then either stores the HTML and counters or stores the error message. After either outcome,
 * scheduleRefresh starts a delayed call back into load(). The single loadJob field holds either
 * the running fetch or the pending delay, so each new load() cancels whichever is outstanding.
 */
package com.selnenix.vl.partner.map

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.PartnerMapHtml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PartnerMapViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerMapUiState())
    val uiState: StateFlow<PartnerMapUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    fun load() {
        // A non-positive id never reaches the network and never starts polling, so the error stays
        // until load() runs again.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        // Cancelling here stops an overlapping fetch or delay, so only one polling chain runs.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // runCatching also catches cancellation, so the isActive check drops a cancelled fetch
            // without touching state or scheduling another refresh.
            runCatching { withContext(Dispatchers.IO) { CourierMobileApi.fetchPartnerOnlineMap(userId) } }
                .also { if (!isActive) return@launch }
                .onSuccess { dto ->
                    _uiState.update {
                        it.copy(
                            html = PartnerMapHtml.build(dto, false),
                            couriersOnline = dto.summary.couriersOnline,
                            pointsCount = dto.summary.pointsWithCoordinates,
                            activeRequests = dto.summary.activeRequests,
                            isLoading = false,
                            errorMessage = null,
                        )
                    }
                    // The server sets the next poll interval, which scheduleRefresh clamps.
                    scheduleRefresh(dto.refreshAfterSeconds)
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = e.message,
                        )
                    }
                    // After a failure, the next retry uses a fixed 20-second interval.
                    scheduleRefresh(20)
                }
        }
    }

    private fun scheduleRefresh(seconds: Int) {
        if (userId <= 0) return
        loadJob = viewModelScope.launch {
            // Clamping turns 2 into 5 seconds (5000 ms) and 300 into 120 seconds (120000 ms).
            delay(seconds.coerceIn(5, 120) * 1000L)
            if (isActive) load()
        }
    }

    companion object {
        /**
         * This factory supplies userId to the constructor, and it builds a PartnerMapViewModel
         * whatever class is requested.
         */
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PartnerMapViewModel(application, userId) as T
            }
    }
}
