/*
 * Keeps the partner points screen's filters (a date preset or custom range, and a status) and the
 * last fetched results in one StateFlow. Each setter writes its filter into the state and then
 * calls load, so the fetch always sees the new filter. load cancels any fetch still running and
 * reads the filters from a state snapshot. It then calls CourierMobileApi.fetchPartnerPoints on
 * the IO dispatcher and writes either the items and summary counts or an error message back into
 * the same state.
 */
package com.selnenix.vl.partner.points

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PartnerPointsViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(PartnerPointsUiState())
    val uiState: StateFlow<PartnerPointsUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest fetch so that a new load can cancel the one before it.
     */
    private var loadJob: Job? = null

    fun setPreset(preset: String) {
        // Picking a preset clears any custom dates, so a later switch back to "custom" starts
        // without old bounds.
        _uiState.update { it.copy(selectedPreset = preset, customFrom = null, customTo = null) }
        load()
    }

    fun setCustomRange(from: String, to: String) {
        _uiState.update { it.copy(selectedPreset = "custom", customFrom = from, customTo = to) }
        load()
    }

    fun setStatus(status: String) {
        _uiState.update { it.copy(selectedStatus = status) }
        load()
    }

    fun load() {
        // A non-positive userId never reaches the API: loading stops and only the access error is
        // set.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // The setters update the state before calling load, so this snapshot already holds the
            // filter that was just chosen.
            val snapshot = _uiState.value
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = runCatching {
                // A custom range is sent with the "today" preset plus explicit dates
                CourierMobileApi.fetchPartnerPoints(
                    userId,
                    if (snapshot.selectedPreset == "custom") "today" else snapshot.selectedPreset,
                    if (snapshot.selectedStatus == "all") null else snapshot.selectedStatus,
                    if (snapshot.selectedPreset == "custom") snapshot.customFrom else null,
                    if (snapshot.selectedPreset == "custom") snapshot.customTo else null,
                    200,
                    0
                )
            }
            // A job replaced by a newer load leaves the state to that load.
            if (!isActive) return@launch
            // Success replaces the list and every summary count together; errorMessage was already
            // cleared when loading started.
            result.onSuccess { data ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = data.items,
                        openPoints = data.summary.openPoints,
                        closedPoints = data.summary.closedPoints,
                        deliveriesCount = data.summary.deliveriesCount,
                        tokensTotal = data.summary.chargedTokensTotal,
                        total = data.total
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: "Ошибка загрузки") }
            }
        }
    }

    companion object {
        /**
         * Builds the view model with the given userId, whatever model class is requested.
         */
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PartnerPointsViewModel(application, userId) as T
                }
            }
    }
}
