/*
 * Loads one seller news item by id for the detail screen and exposes the outcome as a state flow.
 * Loading starts on construction and again on each retry. Each pass resets the state to loading,
 * fetches on the IO dispatcher, then marks the item read. The factory carries the three ids so the
 * provider can build the model with constructor arguments.
 */
package com.selnenix.vl.food_seller.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SellerNewsDetailViewModel(
    application: Application,
    val userId: Int,
    val organizationId: Int,
    val newsId: Int
) : AndroidViewModel(application) {

    /**
     * Starts as Loading so the screen shows progress before the first fetch finishes; only this
     * class writes it, and the screen reads the read-only view.
     */
    private val _uiState = MutableStateFlow<SellerNewsDetailUiState>(SellerNewsDetailUiState.Loading)
    val uiState: StateFlow<SellerNewsDetailUiState> = _uiState

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        _uiState.value = SellerNewsDetailUiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from the fetch becomes Error; a null or blank message falls back to a
            // fixed text.
            runCatching {
                val item = FoodSellerApi.fetchNewsById(
                    organizationId,
                    userId,
                    newsId
                )
                // Marking as read is best-effort; its failure does not affect the result.
                runCatching { FoodSellerApi.markNewsRead(organizationId, userId, newsId) }
                item
            }.onSuccess { item ->
                _uiState.value = SellerNewsDetailUiState.Content(item)
            }.onFailure { throwable ->
                _uiState.value = SellerNewsDetailUiState.Error(
                    throwable.message?.takeIf { it.isNotBlank() } ?: "Не удалось загрузить новость"
                )
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val newsId: Int
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SellerNewsDetailViewModel(application, userId, organizationId, newsId) as T
        }
    }
}
