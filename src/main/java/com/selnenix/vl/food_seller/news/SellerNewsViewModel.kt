/*
 * Fetches up to 100 news items for one user and organization on the IO dispatcher and publishes
 * the outcome through uiState. Construction starts the first load; refresh first flags existing
 * content as refreshing, while reload only loads. Calls arriving while a load runs are ignored.
 */
package com.selnenix.vl.food_seller.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SellerNewsViewModel(application: Application, val userId: Int, val organizationId: Int) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<SellerNewsUiState>(SellerNewsUiState.Loading)
    val uiState: StateFlow<SellerNewsUiState> = _uiState
    /**
     * Set before launch and reset in both success and failure branches.
     */
    private var isLoading = false
    class Factory(private val application: Application, private val userId: Int, private val organizationId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SellerNewsViewModel(application, userId, organizationId) as T
        }
    }
    init { load() }
    /**
     * Only Content is flagged as refreshing; other states stay unchanged.
     */
    fun refresh() { _uiState.value.let { if(it is SellerNewsUiState.Content) _uiState.value = it.copy(isRefreshing = true) }; load() }
    fun reload() { load() }
    private fun load() {
        if (isLoading) return
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { FoodSellerApi.fetchNews(organizationId = organizationId, userId = userId, limit = 100) }.onSuccess { data ->
                isLoading = false
                // A new Content leaves isRefreshing at its default false.
                _uiState.value = SellerNewsUiState.Content(items = data.items, unread = data.unread)
            }.onFailure { error ->
                isLoading = false
                val current = _uiState.value
                // A failed fetch keeps already shown items and only clears isRefreshing.
                if (current is SellerNewsUiState.Content) {
                    _uiState.value = current.copy(isRefreshing = false)
                } else {
                    // Blank or missing exception messages fall back to the fixed text.
                    _uiState.value = SellerNewsUiState.Error(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить новости")
                }
            }
        }
    }
}
