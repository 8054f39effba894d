/*
 * Loads a QR campaign report for a chosen period and exposes it as a StateFlow of Loading, Content
 * or Error. Creating the view model starts a Month load. selectPeriod and refresh both go through
 * load, which runs on the IO dispatcher, syncs signed auth, works out the date range and
 * granularity, fetches the report and publishes the outcome. The isLoading flag and loadJob are
 * shared by these paths: the flag drops overlapping loads, and selectPeriod cancels the running
 * job and clears the flag before starting again.
 */
package com.selnenix.vl.food_seller.qrads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SellerQrAdDetailViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    private val campaignId: Int,
    val campaignTitle: String,
) : AndroidViewModel(application) {
    /**
     * Guards load against running twice at once; it is reset only by a finished load or by
     * selectPeriod.
     */
    private var isLoading = false
    private var loadJob: Job? = null
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val _uiState = MutableStateFlow<SellerQrAdDetailUiState>(SellerQrAdDetailUiState.Loading)
    val uiState: StateFlow<SellerQrAdDetailUiState> = _uiState
    private var selectedPeriod = SellerQrPeriod.Month

    init {
        load(selectedPeriod)
    }

    fun selectPeriod(period: SellerQrPeriod) {
        // Re-selecting the shown period is ignored only once content exists; from Loading or Error
        // it reloads.
        if (period == selectedPeriod && _uiState.value is SellerQrAdDetailUiState.Content) return
        selectedPeriod = period
        // A cancelled job stops at ensureActive without clearing isLoading, so the flag is reset
        // here or the new load would be dropped.
        loadJob?.cancel()
        isLoading = false
        _uiState.value = SellerQrAdDetailUiState.Loading
        load(period)
    }

    fun refresh() {
        val current = _uiState.value as? SellerQrAdDetailUiState.Content
        // Keeps the current report visible with a refresh indicator instead of falling back to
        // Loading.
        if (current != null) _uiState.value = current.copy(isRefreshing = true)
        load(selectedPeriod)
    }

    private fun load(period: SellerQrPeriod) {
        if (isLoading) return
        isLoading = true
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            FoodSellerApi.syncSignedAuth(authRepository)
            val today = LocalDate.now()
            // The range includes today, so Week spans 7 days and Month spans 30 days.
            val start = when (period) {
                SellerQrPeriod.Today -> today
                SellerQrPeriod.Week -> today.minusDays(6)
                SellerQrPeriod.Month -> today.minusDays(29)
            }
            val granularity = if (period == SellerQrPeriod.Today) "hour" else "day"
            val result = runCatching {
                FoodSellerApi.fetchQrCampaignReport(
                    organizationId,
                    userId,
                    campaignId,
                    start.toString(),
                    today.toString(),
                    granularity,
                )
            }
            // Stops a job cancelled by selectPeriod during the fetch, so a stale period's result
            // never replaces the new state.
            ensureActive()
            result.onSuccess {
                isLoading = false
                _uiState.value = SellerQrAdDetailUiState.Content(it, period, false)
            }
            result.onFailure { error ->
                isLoading = false
                val current = _uiState.value
                // A failed refresh keeps the shown report and only clears the indicator; without
                // content, an Error shows the error message or fixed fallback text.
                if (current is SellerQrAdDetailUiState.Content) {
                    _uiState.value = current.copy(isRefreshing = false)
                } else {
                    _uiState.value = SellerQrAdDetailUiState.Error(
                        error.message?.takeIf(String::isNotBlank) ?: "Не удалось загрузить кампанию",
                    )
                }
            }
        }
    }

    /**
     * Passes the screen's ids and title into the view model, which takes constructor arguments.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val campaignId: Int,
        private val campaignTitle: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SellerQrAdDetailViewModel(application, userId, organizationId, campaignId, campaignTitle) as T
    }
}
