/*
 * Loads QR ad campaigns for one user and organization and exposes the result as a
 * SellerQrAdsUiState flow. Construction starts the first load. Refresh first marks the shown
 * content as refreshing, while reload loads directly. Each load syncs signed auth, then fetches on
 * the IO dispatcher and replaces the state with Content, or with Error when nothing was shown yet.
 */
package com.selnenix.vl.food_seller.qrads

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.auth.AuthRepositoryImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SellerQrAdsViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
) : AndroidViewModel(application) {
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val _uiState = MutableStateFlow<SellerQrAdsUiState>(SellerQrAdsUiState.Loading)
    val uiState: StateFlow<SellerQrAdsUiState> = _uiState
    /**
     * Set before launching and cleared in both result branches, so calls that arrive during a
     * fetch are dropped, not queued.
     */
    private var isLoading = false

    init {
        load()
    }

    fun refresh() {
        val current = _uiState.value as? SellerQrAdsUiState.Content
        if (current != null) {
            // If a load is already running, the load call below returns early, and the running
            // load clears this flag when it finishes.
            _uiState.value = current.copy(isRefreshing = true)
        }
        load()
    }

    fun reload() {
        load()
    }

    private fun load() {
        if (isLoading) return
        isLoading = true

        viewModelScope.launch(Dispatchers.IO) {
            FoodSellerApi.syncSignedAuth(authRepository)
            runCatching {
                FoodSellerApi.fetchQrCampaigns(organizationId, userId)
            }.onSuccess { response ->
                isLoading = false
                _uiState.value = SellerQrAdsUiState.Content(
                    items = response.items,
                    total = response.total,
                    timezone = response.timezone,
                    serverNow = response.serverNow,
                    isRefreshing = false,
                )
            }.onFailure { e ->
                isLoading = false
                // A failed refresh keeps the previous list visible and only stops the refreshing
                // indicator.
                val existingContent = _uiState.value as? SellerQrAdsUiState.Content
                if (existingContent != null) {
                    _uiState.value = existingContent.copy(isRefreshing = false)
                } else {
                    // A missing or blank exception message falls back to the fixed text.
                    _uiState.value = SellerQrAdsUiState.Error(
                        e.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить QR-рекламу"
                    )
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SellerQrAdsViewModel(application, userId, organizationId) as T
        }
    }
}
