/*
 * Holds the state of a partner's delivery list and reloads it from CourierMobileApi whenever the
 * period, status filter or search text changes. Each setter first writes the new criteria into the
 * state flow and then calls load, which reads them back from that flow to build the request. load
 * fetches the first page and replaces the list, while loadMore appends the next page using the
 * current item count as its offset. Both run on the IO dispatcher and share loadJob.
 */
package com.selnenix.vl.partner.deliveries

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * userId is checked before every request: a value of zero or below puts load into an error state
 * and makes loadMore do nothing.
 */
class PartnerDeliveriesViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerDeliveriesUiState())
    val uiState: StateFlow<PartnerDeliveriesUiState> = _uiState.asStateFlow()

    /**
     * Holds the newest request so load can cancel the one before it; loadMore stores its job here
     * too, so a later load also cancels a pending page fetch.
     */
    private var loadJob: Job? = null

    /**
     * Unlike the filter and query setters, choosing a preset always reloads, even when the same
     * preset is picked again.
     */
    fun setPreset(preset: String) {
        _uiState.update { it.copy(selectedPreset = preset, customFrom = null, customTo = null) }
        load()
    }

    fun setCustomRange(from: String, to: String) {
        _uiState.update { it.copy(selectedPreset = "custom", customFrom = from, customTo = to) }
        load()
    }

    fun setStatusFilter(filterId: String) {
        // Returns early when the filter is unchanged, so no duplicate request is sent.
        if (_uiState.value.statusFilter == filterId) return
        _uiState.update { it.copy(statusFilter = filterId) }
        load()
    }

    fun setQuery(query: String) {
        if (_uiState.value.query == query) return
        _uiState.update { it.copy(query = query) }
        load()
    }

    fun load() {
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        // Cancelling the previous job keeps older criteria from reaching the state; the
        // ensureActive after the fetch drops a result that arrives once the job is cancelled.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val state = _uiState.value
            val (from, to) = resolveRange(state)
            val (status, activeOnly) = statusParams(state.statusFilter)
            // Full-screen loading only when there is nothing to show yet, otherwise refresh in place
            val empty = state.items.isEmpty()
            _uiState.update { it.copy(isLoading = empty, isRefreshing = !empty, errorMessage = null) }
            runCatching {
                // For a custom range the preset sent is "today", and the dates from resolveRange
                // go in from and to.
                val preset = if (state.selectedPreset == "custom") "today" else state.selectedPreset
                CourierMobileApi.fetchPartnerDeliveries(
                    userId,
                    preset,
                    from,
                    to,
                    PAGE_SIZE,
                    0,
                    state.query.takeIf(String::isNotBlank),
                    status,
                    activeOnly
                )
            }.also { ensureActive() }.onSuccess { response ->
                _uiState.update {
                    // The first page replaces the list, and hasMore stays true while fewer items
                    // than total are held, for example 30 of 75.
                    it.copy(
                        items = response.items,
                        total = response.total,
                        grossTotal = response.summary.chargedTokensTotal,
                        courierTotal = response.summary.courierRewardTokensTotal,
                        companyTotal = response.summary.platformFeeTokensTotal,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        hasMore = response.items.size < response.total
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // On failure the old items are kept and only the flags and the message change.
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMessage = error.message ?: "Ошибка загрузки"
                    )
                }
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Ignores the call while a first load or another page is in flight, or once everything is
        // loaded.
        if (userId <= 0 || state.isLoadingMore || state.isLoading || !state.hasMore) return
        // This is set before launching so that an immediate second call is rejected by the guard
        // above.
        _uiState.update { it.copy(isLoadingMore = true) }
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val current = _uiState.value
            val (from, to) = resolveRange(current)
            val (status, activeOnly) = statusParams(current.statusFilter)
            runCatching {
                val preset = if (current.selectedPreset == "custom") "today" else current.selectedPreset
                // The offset is the number of items already held, so with 30 loaded the next
                // request starts at 30.
                CourierMobileApi.fetchPartnerDeliveries(
                    userId,
                    preset,
                    from,
                    to,
                    PAGE_SIZE,
                    current.items.size,
                    current.query.takeIf(String::isNotBlank),
                    status,
                    activeOnly
                )
            }.onSuccess { response ->
                ensureActive()
                _uiState.update {
                    // Any item whose id is already listed is dropped, and hasMore uses the merged
                    // size, so after 30+30+15 of 75 it becomes false.
                    val merged = (it.items + response.items).distinctBy { item -> item.id }
                    it.copy(
                        items = merged,
                        total = response.total,
                        grossTotal = response.summary.chargedTokensTotal,
                        courierTotal = response.summary.courierRewardTokensTotal,
                        companyTotal = response.summary.platformFeeTokensTotal,
                        isLoadingMore = false,
                        hasMore = merged.size < response.total
                    )
                }
            }.onFailure {
                // A failed extra page only clears the spinner; the list and any error message stay
                // as they were.
                _uiState.update { current -> current.copy(isLoadingMore = false) }
            }
        }
    }

    // Maps the status filter to the API's status parameter and "active only" flag
    private fun statusParams(filterId: String): Pair<String?, Boolean> {
        if (filterId == "delivered") return "delivered" to false
        if (filterId == "active") return null to true
        return null to false
    }

    /**
     * Explicit dates are passed only for the custom preset, and every named preset leaves both
     * bounds null.
     */
    private fun resolveRange(state: PartnerDeliveriesUiState): Pair<String?, String?> {
        return if (state.selectedPreset == "custom") state.customFrom to state.customTo else null to null
    }

    companion object {
        private const val PAGE_SIZE = 30

        /**
         * A factory is needed because the view model takes userId, which the default factory
         * cannot supply.
         */
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PartnerDeliveriesViewModel(application, userId) as T
            }
        }
    }
}
