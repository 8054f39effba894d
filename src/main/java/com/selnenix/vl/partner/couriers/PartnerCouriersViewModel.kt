/*
 * Loads one partner's couriers from CourierMobileApi and publishes the result as a single
 * read-only StateFlow of PartnerCouriersUiState. Each load runs on the IO dispatcher. It marks
 * loading and clears the error, fetches, then stores either the items with total and online counts
 * or an error message. The companion factory lets ViewModelProvider build the model with its user
 * id.
 */
package com.selnenix.vl.partner.couriers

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

class PartnerCouriersViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PartnerCouriersUiState())
    val uiState: StateFlow<PartnerCouriersUiState> = _uiState.asStateFlow()
    /**
     * Kept so that a repeated load can cancel the previous request before starting a new one.
     */
    private var loadJob: Job? = null

    fun load() {
        // A userId of zero or below is treated as having no access, and no request is made.
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        // Cancelling first stops a stale response from overwriting newer state. The ensureActive
        // after the fetch throws in a cancelled job, so its result is never applied.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // On failure, earlier items and counts stay, next to the error message.
            runCatching { CourierMobileApi.fetchPartnerCouriers(userId) }
                .also { ensureActive() }
                .onSuccess { dto ->
                    _uiState.update {
                        it.copy(
                            items = dto.items,
                            total = dto.total,
                            online = dto.online,
                            isLoading = false,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Ошибка загрузки") }
                }
        }
    }

    companion object {
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: this factory returns a PartnerCouriersViewModel whatever
                // class is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PartnerCouriersViewModel(application, userId) as T
            }
    }
}
