/*
 * Loads the courier's requests for userId with the "all" filter and exposes them as a StateFlow of
 * Loading, Content or Error. The first load starts in init. refresh() restarts it from Error or
 * from a shown list. The isLoading flag lets only one fetch run at a time. On success the fetch
 * always replaces the state with fresh Content; on failure it becomes Error only when no list is
 * shown yet. The nested Factory builds the model from its Application and userId.
 */
package com.selnenix.vl.courier.my_requests

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.selnenix.vl.CourierMobileApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CourierMyRequestsViewModel(
    application: Application,
    val userId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierMyRequestsUiState>(CourierMyRequestsUiState.Loading)
    val uiState: StateFlow<CourierMyRequestsUiState> = _uiState

    /**
     * Set before the fetch and cleared in both result branches, so a launchLoad call made while a
     * fetch runs does nothing.
     */
    private var isLoading = false

    init {
        launchLoad(false)
    }

    fun refresh() {
        // Refresh acts once a list is shown or from Error. In Loading it returns without starting
        // a load.
        if (_uiState.value is CourierMyRequestsUiState.Error) {
            _uiState.value = CourierMyRequestsUiState.Loading
            launchLoad(false)
            return
        }
        val content = _uiState.value as? CourierMyRequestsUiState.Content ?: return
        // If a load is already running, launchLoad returns at once, and that running load clears
        // isRefreshing when it finishes.
        _uiState.value = content.copy(isRefreshing = true)
        launchLoad(false)
    }

    private fun launchLoad(pull: Boolean) {
        // Skip if a load is already in flight.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.fetchMyRequests(userId, "all") }
                .onSuccess { page ->
                    isLoading = false
                    _uiState.value = CourierMyRequestsUiState.Content(
                        items = page.items,
                        isRefreshing = false
                    )
                }
                .onFailure { e ->
                    isLoading = false
                    // A null or blank exception message falls back to a fixed text.
                    val msg = e.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки"
                    val prev = _uiState.value as? CourierMyRequestsUiState.Content
                    if (prev == null) {
                        _uiState.value = CourierMyRequestsUiState.Error(msg)
                    } else {
                        // Keep the already shown list; only stop the refresh indicator.
                        _uiState.value = prev.copy(isRefreshing = false)
                    }
                }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierMyRequestsViewModel(application, userId) as T
    }
}
