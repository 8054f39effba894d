/*
 * Fetches the partner's dividends data in one request and exposes it as PartnerDividendsUiState.
 * load follows a fixed order: check userId, set the loading flag, fetch on the IO dispatcher, then
 * write the result through update. update can be called safely from that background thread.
 */
package com.selnenix.vl.partner.dividends

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.PartnerDividendsDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * data stays null until the first successful load and is kept through later failures.
 */
data class PartnerDividendsUiState(
    val data: PartnerDividendsDto? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)

/** The partner's dividends: profile, totals and payout history. */
class PartnerDividendsViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerDividendsUiState())
    val uiState: StateFlow<PartnerDividendsUiState> = _uiState.asStateFlow()

    fun load() {
        // A non-positive userId yields the no-access message without making a request.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.fetchPartnerDividends(userId) }
                .onSuccess { dto -> _uiState.update { it.copy(isLoading = false, data = dto) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
        }
    }

    companion object {
        fun factory(application: Application, userId: Int) = object : ViewModelProvider.Factory {
            // Ignores modelClass and always returns this view model.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PartnerDividendsViewModel(application, userId) as T
        }
    }
}
