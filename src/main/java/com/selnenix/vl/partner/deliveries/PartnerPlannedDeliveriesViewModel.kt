/*
 * Loads the partner's scheduled deliveries in one request and publishes the items, the total and
 * the sum of charged tokens through a StateFlow that the planned-deliveries screen collects. load
 * checks userId first, marks the state as loading, fetches on the IO dispatcher and writes the
 * outcome back through update. The companion factory builds the view model from the application
 * and the userId.
 */
package com.selnenix.vl.partner.deliveries

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The partner's future (scheduled) deliveries with their total tokens. */
class PartnerPlannedDeliveriesViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerPlannedDeliveriesUiState())
    val uiState: StateFlow<PartnerPlannedDeliveriesUiState> = _uiState.asStateFlow()

    fun load() {
        // A non-positive userId stops here, before any request, and shows the no-access text.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        // Clearing the error here is what lets a successful reload end with no error, since
        // onSuccess leaves errorMessage untouched.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            // One call with the fixed arguments 100 and 0, and no further pages are requested. On
            // failure, items from an earlier success are kept, because copy changes only the
            // loading flag and the error.
            runCatching { CourierMobileApi.fetchPartnerPlannedDeliveries(userId, 100, 0) }
                .onSuccess { page ->
                    _uiState.update { it.copy(items = page.items, total = page.total, tokensTotal = page.summary.chargedTokensTotal, isLoading = false) }
                }
                .onFailure { error -> _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: "Ошибка загрузки") } }
        }
    }

    companion object {
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is not checked: the factory always builds this view model, hence the
            // unchecked cast.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PartnerPlannedDeliveriesViewModel(application, userId) as T
            }
        }
    }
}
