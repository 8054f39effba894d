/*
 * Holds a partner's finance dashboard for a date range chosen by a preset, as one observable UI
 * state. setPreset stores the preset and reloads. load turns the preset into ISO dates, writes
 * them into the state, then fetches the dashboard on the IO dispatcher and records either the
 * result or the error message.
 */
package com.selnenix.vl.partner.finance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PartnerFinanceViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerFinanceUiState())
    val uiState: StateFlow<PartnerFinanceUiState> = _uiState.asStateFlow()

    /**
     * Holds the fetch in progress so that a later load can cancel it.
     */
    private var loadJob: Job? = null

    fun setPreset(preset: String) {
        _uiState.update { it.copy(preset = preset) }
        load()
    }

    fun load() {
        // A non-positive userId skips the fetch and sets a fixed error message instead.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        val preset = _uiState.value.preset
        val (from, to) = resolveRange(preset)
        _uiState.update { it.copy(dateFrom = from, dateTo = to) }
        // Cancelling first keeps a slower, older response from overwriting the state for the newer
        // range.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // runCatching also catches the cancellation, so the isActive checks drop results that
            // arrive after the job was cancelled.
            runCatching { CourierMobileApi.fetchPartnerFinanceDashboard(userId, from, to) }
                .onSuccess { dto ->
                    if (isActive) _uiState.update { it.copy(isLoading = false, dashboard = dto) }
                }
                .onFailure { e ->
                    if (isActive) _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
                }
        }
    }

    /**
     * Each range ends today. "7d" starts six days back, giving seven days. "month" starts on day 1
     * of the current month. Any other preset gives today to today.
     */
    private fun resolveRange(preset: String): Pair<String, String> {
        val today = LocalDate.now()
        val from = when (preset) {
            "7d" -> today.minusDays(6)
            "30d" -> today.minusDays(29)
            "month" -> today.withDayOfMonth(1)
            else -> today
        }
        return from.toString() to today.toString()
    }

    companion object {
        /**
         * Lets the ViewModel be built with a userId argument.
         */
        fun factory(application: Application, userId: Int) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PartnerFinanceViewModel(application, userId) as T
        }
    }
}
