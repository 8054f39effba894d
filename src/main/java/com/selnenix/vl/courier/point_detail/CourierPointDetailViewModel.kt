/*
 * Loads one courier point's details through CourierMobileApi on the IO dispatcher and publishes
 * them as Loading, Content or Error through uiState. While the screen is resumed, a loop silently
 * reloads every 30 seconds. Each load takes a version number, and pausing bumps it so that late
 * replies are dropped. A silent reload may attach a throttled notice when availability or price
 * changed, and the UI clears it with dismissTransientNotice. Factory supplies the user and point
 * ids.
 */
package com.selnenix.vl.courier.point_detail

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPointDetailDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierPointDetailViewModel(
    application: Application,
    val userId: Int,
    val pointId: Int
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<CourierPointDetailUiState>(CourierPointDetailUiState.Loading)
    val uiState: StateFlow<CourierPointDetailUiState> = _uiState
    private var isLoading = false
    private var autoRefreshJob: Job? = null
    /**
     * Bumped by every load start and every pause. A reply is applied only if its captured version
     * still matches.
     */
    private var loadVersion = 0
    /**
     * elapsedRealtime of the last notice shown. It is used to suppress further notices within the
     * throttle window.
     */
    private var lastUpdatedNoticeAtMs: Long = 0L

    init {
        launchLoad(silent = false)
        startAutoRefresh()
    }

    fun onResume() {
        startAutoRefresh()
        // The Error state waits for a retry instead; Loading reloads, since a reply after pause is dropped.
        if (_uiState.value is CourierPointDetailUiState.Content) {
            launchLoad(silent = true)
        } else if (_uiState.value is CourierPointDetailUiState.Loading) {
            launchLoad(silent = false)
        }
    }

    fun onPause() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
        // Invalidates any fetch in flight, so its reply is ignored. That is why onResume reloads
        // when still in Loading.
        loadVersion += 1
    }

    fun retry() {
        launchLoad(silent = false)
    }

    fun dismissTransientNotice() {
        val current = _uiState.value as? CourierPointDetailUiState.Content ?: return
        _uiState.value = current.copy(transientNotice = null)
    }

    private fun startAutoRefresh() {
        // Cancels any running loop first so resume never leaves two loops ticking.
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                // The first tick comes a full interval after start, not immediately.
                delay(AUTO_REFRESH_INTERVAL_MS)
                launchLoad(silent = true)
            }
        }
    }

    private fun launchLoad(silent: Boolean) {
        // A tick or retry during a slow fetch is skipped, not queued.
        if (isLoading) return
        isLoading = true
        val requestVersion = ++loadVersion

        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { CourierMobileApi.fetchPointById(userId, pointId) } }
                .onSuccess { point ->
                    isLoading = false
                    if (requestVersion != loadVersion) return@onSuccess
                    val oldPoint = (_uiState.value as? CourierPointDetailUiState.Content)?.point
                    // Compared against the point currently shown, if any.
                    val notice = buildTransientNotice(oldPoint, point, silent)
                    _uiState.value = CourierPointDetailUiState.Content(point, transientNotice = notice)
                }
                .onFailure { error ->
                    isLoading = false
                    if (requestVersion != loadVersion) return@onFailure
                    if (silent && _uiState.value is CourierPointDetailUiState.Content) return@onFailure
                    // Already shown content is never replaced by an error screen
                    if (_uiState.value is CourierPointDetailUiState.Content) return@onFailure
                    // Falls back to the default text when the message is null or blank.
                    _uiState.value = CourierPointDetailUiState.Error(
                        error.message?.ifBlank { "Ошибка загрузки" } ?: "Ошибка загрузки"
                    )
                }
        }
    }

    private fun buildTransientNotice(
        oldPoint: CourierPointDetailDto?,
        newPoint: CourierPointDetailDto,
        silent: Boolean
    ): String? {
        // Notices only describe changes found by silent refreshes over content already shown.
        if (!silent || oldPoint == null) return null

        val availabilityChanged = oldPoint.isAvailable != newPoint.isAvailable
        // A price going from null to a value, or back, raises no notice.
        val priceChanged =
            oldPoint.currentDeliveryPriceTokens != null &&
                newPoint.currentDeliveryPriceTokens != null &&
                oldPoint.currentDeliveryPriceTokens != newPoint.currentDeliveryPriceTokens
        if (!availabilityChanged && !priceChanged) return null

        val now = SystemClock.elapsedRealtime()
        // Notice at 100_000 ms, change at 115_000 ms: 15_000 < 20_000, so null is returned and the
        // timestamp stays, meaning that change is never announced.
        if (now - lastUpdatedNoticeAtMs < UPDATED_NOTICE_THROTTLE_MS) return null
        lastUpdatedNoticeAtMs = now

        // Availability wins over price: if both changed and the point is still available, the text
        // is the generic one, not the price.
        return when {
            availabilityChanged && !newPoint.isAvailable -> "Точка стала недоступна"
            availabilityChanged -> "Условия изменились"
            else ->
                "Цена изменилась: ${oldPoint.currentDeliveryPriceTokens} → ${newPoint.currentDeliveryPriceTokens}"
        }
    }

    companion object {
        private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
        private const val UPDATED_NOTICE_THROTTLE_MS = 20_000L
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val pointId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this view model.
            return CourierPointDetailViewModel(application, userId, pointId) as T
        }
    }
}
