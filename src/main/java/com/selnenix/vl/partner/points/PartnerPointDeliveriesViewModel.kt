/*
 * Loads one partner point's deliveries once, from init, and publishes the result as a read-only
 * uiState flow. The user, point and period are fixed at construction. The request runs on the IO
 * dispatcher inside viewModelScope, so clearing the view model cancels it. All state changes go
 * through update on the private flow. The companion factory supplies the constructor arguments to
 * the view model provider.
 */
package com.selnenix.vl.partner.points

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

class PartnerPointDeliveriesViewModel(
    application: Application,
    private val userId: Int,
    private val pointId: Int,
    private val preset: String,
    private val dateFrom: String?,
    private val dateTo: String?
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(PartnerPointDeliveriesUiState())
    val uiState: StateFlow<PartnerPointDeliveriesUiState> = _uiState.asStateFlow()

    init { load() }

    private fun load() {
        // Non-positive ids stop here with an access error and no network call, so pointId 0 never
        // reaches the API.
        if (userId <= 0 || pointId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Shows loading and clears any earlier error before the request starts.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                // For preset "custom" the request sends preset "today" plus the caller's dates.
                // Any other preset is sent as is, with null dates. Every call asks for a single
                // first page of at most 200 items.
                CourierMobileApi.fetchPartnerPointDeliveries(
                    userId = userId, pointId = pointId,
                    preset = if (preset == "custom") "today" else preset,
                    dateFrom = if (preset == "custom") dateFrom else null,
                    dateTo = if (preset == "custom") dateTo else null,
                    limit = 200, offset = 0
                )
            }.onSuccess { response ->
                _uiState.update {
                    // total comes from the response, so it can exceed items.size when more than
                    // 200 deliveries match.
                    it.copy(
                        items = response.items,
                        total = response.total,
                        tokensTotal = response.summary.chargedTokensTotal,
                        isLoading = false
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: "Ошибка загрузки") }
            }
        }
    }

    companion object {
        fun factory(
            application: Application,
            userId: Int,
            pointId: Int,
            preset: String,
            dateFrom: String?,
            dateTo: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked: whatever modelClass is asked for, this builds a
            // PartnerPointDeliveriesViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PartnerPointDeliveriesViewModel(application, userId, pointId, preset, dateFrom, dateTo) as T
        }
    }
}
