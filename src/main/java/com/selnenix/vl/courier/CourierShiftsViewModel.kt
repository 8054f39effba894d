/*
 * Drives the shift-history screen. Each entry point first sets a state (Loading, or Content marked
 * refreshing) and then launches one IO fetch, which ends in Content or Error carrying the filter
 * it used. The filter comes from the current state, or from a default with no month and a
 * six-month list when the state is Loading.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Loads the courier's shift history for the selected month. */
class CourierShiftsViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {
    private val initialFilter = CourierShiftsFilter(
        selectedMonth = null,
        availableMonths = YearMonth.now().let { now -> (0 until 6).map { now.minusMonths(it.toLong()) } },
    )
    private val _uiState = MutableStateFlow<CourierShiftsUiState>(CourierShiftsUiState.Loading)
    val uiState: StateFlow<CourierShiftsUiState> = _uiState

    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = _events

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // While a load is in progress the state is Loading, so a load started then uses the
        // default filter and drops any month picked before.
        val filter = currentFilter() ?: initialFilter
        _uiState.value = CourierShiftsUiState.Loading
        launchLoad(filter)
    }

    fun refresh() {
        // Only Content can refresh; in Loading or Error the call does nothing, and the list stays
        // visible with isRefreshing set.
        val current = _uiState.value as? CourierShiftsUiState.Content ?: return
        _uiState.value = current.copy(isRefreshing = true)
        launchLoad(current.filter)
    }

    fun selectMonth(month: YearMonth?) {
        val filter = (currentFilter() ?: initialFilter).copy(selectedMonth = month)
        _uiState.value = CourierShiftsUiState.Loading
        launchLoad(filter)
    }

    private fun launchLoad(filter: CourierShiftsFilter) {
        // Earlier loads are cancelled, so when loads overlap, only the latest one sets the
        // state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                CourierMobileApi.fetchMyShifts(
                    userId = userId,
                    month = filter.selectedMonth?.toString(),
                    limit = 200,
                )
            }.onSuccess { page ->
                if (!isActive) return@onSuccess
                _uiState.value = CourierShiftsUiState.Content(page, filter, false)
            }.onFailure { error ->
                if (!isActive) return@onFailure
                _uiState.value = CourierShiftsUiState.Error(
                    message = error.message?.takeIf(String::isNotBlank) ?: "Ошибка загрузки",
                    filter = filter,
                )
            }
        }
    }

    private fun currentFilter(): CourierShiftsFilter? = when (val state = _uiState.value) {
        is CourierShiftsUiState.Content -> state.filter
        is CourierShiftsUiState.Error -> state.filter
        CourierShiftsUiState.Loading -> null
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CourierShiftsViewModel(application, userId) as T
    }
}
