/*
 * Fetches the courier's point list on the IO dispatcher and publishes it through uiState as
 * Loading, Content or Error. Loads run at creation, on resume, on manual refresh and every 30
 * seconds between onResume and onPause. The isLoading flag drops any request made while a fetch is
 * running. Each success snapshots availability and price per point id, and a change while content
 * is shown raises a throttled banner flag that stays set until dismissed.
 */
package com.selnenix.vl.courier.points

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierPointsViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<CourierPointsUiState>(CourierPointsUiState.Loading)
    val uiState: StateFlow<CourierPointsUiState> = _uiState

    /**
     * Availability and price per point id from the last successful load, compared with each new
     * result.
     */
    private var pointStates: Map<Int, CourierPointState> = emptyMap()
    /**
     * Set before the fetch coroutine starts and cleared in both the success and failure branches,
     * so at most one fetch runs at a time.
     */
    private var isLoading = false
    private var autoRefreshJob: Job? = null
    /**
     * Elapsed-realtime stamp of the last banner shown; starting at 0 lets the first detected
     * change show it.
     */
    private var lastUpdatedNoticeAtMs = 0L

    init {
        launchLoad(silent = false)
        startAutoRefresh()
    }

    fun onResume() {
        startAutoRefresh()
        // Only a screen already showing content gets a silent reload here; Loading and Error keep
        // their own paths.
        if (_uiState.value is CourierPointsUiState.Content) {
            launchLoad(silent = true)
        }
    }

    fun onPause() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    fun refresh() {
        // Manual refresh works from Content or Error; from Loading it returns without fetching.
        if (_uiState.value is CourierPointsUiState.Error) {
            _uiState.value = CourierPointsUiState.Loading
            launchLoad(silent = false)
            return
        }
        val current = _uiState.value as? CourierPointsUiState.Content ?: return
        // If a fetch is already running, launchLoad returns at once and isRefreshing stays true
        // until that fetch ends.
        _uiState.value = current.copy(isRefreshing = true)
        launchLoad(silent = false)
    }

    fun dismissConditionsBanner() {
        val current = _uiState.value as? CourierPointsUiState.Content ?: return
        _uiState.value = current.copy(showConditionsUpdatedBanner = false)
    }

    private fun startAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                delay(AUTO_REFRESH_INTERVAL_MS)
                launchLoad(silent = true)
            }
        }
    }

    private fun launchLoad(silent: Boolean) {
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { CourierMobileApi.fetchPoints(userId) } }
            result.onSuccess { response ->
                isLoading = false
                // Available points come first; the sort is stable, so the server order holds
                // within each group.
                val sortedItems = response.items.sortedByDescending { it.isAvailable }
                val newStates = sortedItems.associate {
                    it.id to CourierPointState(
                        isAvailable = it.isAvailable,
                        currentDeliveryPriceTokens = it.currentDeliveryPriceTokens,
                    )
                }
                // Compared only while content is on screen, so the first load and a load after an
                // error never raise the banner.
                val hasChanges = _uiState.value is CourierPointsUiState.Content && hasPointChanges(pointStates, newStates)
                pointStates = newStates
                val shouldShowConditionsBanner = shouldShowConditionsBanner(hasChanges)
                val currentContent = _uiState.value as? CourierPointsUiState.Content
                // A banner already shown stays on until dismissConditionsBanner clears it, even
                // when this load found no changes.
                _uiState.value = CourierPointsUiState.Content(
                    items = sortedItems,
                    isRefreshing = false,
                    showConditionsUpdatedBanner = shouldShowConditionsBanner || (currentContent?.showConditionsUpdatedBanner == true),
                )
            }
            result.onFailure { error ->
                isLoading = false
                val message = error.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки"
                val current = _uiState.value
                // Any non-Content state, including the Loading set by refresh from Error, becomes
                // Error, whether the load was silent or not.
                when {
                    // A failed silent load leaves the shown content untouched, apart from ending a pending refresh
                    current is CourierPointsUiState.Content -> if (!silent || current.isRefreshing) {
                        _uiState.value = current.copy(isRefreshing = false)
                    }
                    else -> _uiState.value = CourierPointsUiState.Error(message)
                }
            }
        }
    }

    private fun hasPointChanges(
        old: Map<Int, CourierPointState>,
        new: Map<Int, CourierPointState>,
    ): Boolean {
        // An id added or dropped either changes the size or reads as null from old; same ids with
        // one price going from 5 to 6 are caught by the equals check in any().
        if (old.size != new.size) return true
        if (new.isEmpty()) return false
        return new.any { (id, state) -> old[id] != state }
    }

    private fun shouldShowConditionsBanner(hasChanges: Boolean): Boolean {
        if (!hasChanges) return false
        val now = SystemClock.elapsedRealtime()
        // Example: a change at 100000 ms shows the banner; another at 115000 ms is only 15000 ms
        // later and is suppressed without moving the stamp.
        if (now - lastUpdatedNoticeAtMs < UPDATED_NOTICE_THROTTLE_MS) return false
        lastUpdatedNoticeAtMs = now
        return true
    }

    companion object {
        private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
        private const val UPDATED_NOTICE_THROTTLE_MS = 20_000L
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Builds this view model for any requested modelClass, with the cast unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CourierPointsViewModel(application, userId) as T
        }
    }
}
