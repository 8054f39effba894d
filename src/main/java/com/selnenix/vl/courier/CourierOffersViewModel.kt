/*
 * Loads a courier's planned requests into a StateFlow and reloads them every minute while a list
 * is shown. load, refresh, retry and the timer each set a transitional state, then call
 * launchLoad, which fetches on the IO dispatcher and writes the final Content or Error. refresh
 * and the timer skip work while isRefreshing is set.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestSummaryDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CourierOffersViewModel(
    application: Application,
    val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierOffersUiState>(CourierOffersUiState.Loading)
    val uiState: StateFlow<CourierOffersUiState> = _uiState

    /**
     * The first load starts at once, while the timer loop waits a full interval before its first
     * tick.
     */
    init {
        load()
        startAutoRefresh()
    }

    fun load() {
        _uiState.value = CourierOffersUiState.Loading
        launchLoad(isRefresh = false)
    }

    fun refresh() {
        // Refresh only applies to a shown list, and a second call is dropped while one is still
        // running.
        val current = _uiState.value as? CourierOffersUiState.Content ?: return
        if (current.isRefreshing) return
        _uiState.value = current.copy(isRefreshing = true)
        launchLoad(isRefresh = true)
    }

    fun retry() {
        // Retry only acts in the Error state; the next Content, or a fresh Error whose isRetrying
        // defaults to false, clears the flag.
        val current = _uiState.value as? CourierOffersUiState.Error ?: return
        _uiState.value = current.copy(isRetrying = true)
        launchLoad(isRefresh = false)
    }

    /**
     * A positive explicit reward wins; otherwise a price is scaled by payout basis points.
     * Example: no charged or zone price, base 150 and no payout gives 150 * 7000 / 10000.0 = 105.
     */
    fun resolveRewardMinTokens(item: CourierRequestSummaryDto): Int {
        val explicitReward = item.courierRewardTokens
        if (explicitReward != null && explicitReward > 0) return explicitReward
        val priceTokens = resolvePriceTokensForReward(item)
        if (priceTokens <= 0) return 0
        val payoutBps = (item.payoutPercentBps ?: DEFAULT_PAYOUT_PERCENT_BPS).coerceIn(0, 10_000)
        return (priceTokens * payoutBps / 10_000.0).toInt().coerceAtLeast(0)
    }

    /**
     * Picks the first positive price among charged, zone snapshot, base snapshot and pickup point;
     * negatives count as zero, and if none is positive the result is 0.
     */
    private fun resolvePriceTokensForReward(item: CourierRequestSummaryDto): Int {
        val chargedTokens = (item.chargedTokens ?: 0).coerceAtLeast(0)
        if (chargedTokens > 0) return chargedTokens
        val zonePriceTokens = (item.zonePriceTokensSnapshot ?: 0).coerceAtLeast(0)
        if (zonePriceTokens > 0) return zonePriceTokens
        val basePriceTokens = (item.basePriceTokensSnapshot ?: 0).coerceAtLeast(0)
        if (basePriceTokens > 0) return basePriceTokens
        return item.pickupPoint?.currentDeliveryPriceTokens?.coerceAtLeast(0) ?: 0
    }

    private fun launchLoad(isRefresh: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Success replaces any state with Content, which also ends Loading, Error and
            // isRetrying.
            runCatching { CourierMobileApi.fetchPlannedRequests(userId, 100, 0) }
                .onSuccess { response ->
                    _uiState.value = CourierOffersUiState.Content(
                        items = response.items,
                        total = response.total,
                        isRefreshing = false
                    )
                }
                .onFailure { error ->
                    val current = _uiState.value
                    // A failed refresh keeps the current list and only clears the flag; a failed
                    // load or retry shows an error, with fixed fallback text for a null or blank
                    // message.
                    if (isRefresh && current is CourierOffersUiState.Content) {
                        _uiState.value = current.copy(isRefreshing = false)
                    } else {
                        _uiState.value = CourierOffersUiState.Error(
                            message = error.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки"
                        )
                    }
                }
        }
    }

    private fun startAutoRefresh() {
        viewModelScope.launch {
            while (isActive) {
                delay(AUTO_REFRESH_INTERVAL_MS)
                val current = _uiState.value
                // Ticks in Loading or Error are skipped, so failed loads are not retried
                // automatically; the loop ends when viewModelScope is cancelled.
                if (current is CourierOffersUiState.Content && !current.isRefreshing) {
                    _uiState.value = current.copy(isRefreshing = true)
                    launchLoad(isRefresh = true)
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so the cast is only correct when this factory is used for
         * CourierOffersViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CourierOffersViewModel(application, userId) as T
        }
    }

    companion object {
        private const val AUTO_REFRESH_INTERVAL_MS = 60_000L
        private const val DEFAULT_PAYOUT_PERCENT_BPS = 7000
    }
}
