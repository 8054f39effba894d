/*
 * Holds the partner menu screen state and fills it from the partner online map request. loadMap
 * checks the user id and cancels any earlier load. On the IO dispatcher it then marks the state as
 * loading and fetches the map. On success it copies the summary counts, the built HTML, the
 * couriers and the points into the state; on failure it stores the error message. The companion
 * factory builds the model from an application and a user id.
 */
package com.selnenix.vl.partner.menu

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.PartnerMapHtml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartnerMenuViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerMenuUiState())
    val uiState: StateFlow<PartnerMenuUiState> = _uiState.asStateFlow()

    /**
     * Only the latest load is kept, so a repeat call can cancel it.
     */
    private var loadJob: Job? = null

    fun loadMap() {
        // A user id of zero or below skips the request and only sets a fixed error message.
        if (userId <= 0) {
            _uiState.update {
                it.copy(isLoading = false, errorMessage = "Нет доступа")
            }
            return
        }
        // Cancelling first stops a slow earlier response from overwriting a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // runCatching also catches cancellation, so ensureActive rethrows it and neither
            // branch writes state for a cancelled job.
            runCatching { CourierMobileApi.fetchPartnerOnlineMap(userId) }
                .also { ensureActive() }
                .onSuccess { map ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            couriersOnline = map.summary.couriersOnline,
                            pointsCount = map.summary.pointsWithCoordinates,
                            activeRequests = map.summary.activeRequests,
                            mapHtml = PartnerMapHtml.build(map, compact = true),
                            mapCouriers = map.couriers,
                            mapPoints = map.points,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = error.message)
                    }
                }
        }
    }

    companion object {
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PartnerMenuViewModel(application, userId) as T
            }
    }
}
