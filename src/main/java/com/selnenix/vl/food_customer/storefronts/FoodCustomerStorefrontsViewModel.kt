/*
 * Fetches the storefront list on creation and publishes it through a StateFlow that moves between
 * Loading, Error and Content. Each fetch runs on the IO dispatcher in viewModelScope. Success
 * always replaces the state with fresh Content. Failure shows Error only when no list is on
 * screen, and otherwise only clears the refreshing flag. The nested Factory passes the application
 * and userId into the constructor.
 */
package com.selnenix.vl.food_customer.storefronts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodCustomerErrorUi
import com.selnenix.vl.FoodMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FoodCustomerStorefrontsViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<FoodCustomerStorefrontsUiState>(FoodCustomerStorefrontsUiState.Loading)
    val uiState: StateFlow<FoodCustomerStorefrontsUiState> = _uiState

    /**
     * Starting the fetch here means observers first see Loading, then Content or Error.
     */
    init { load() }

    fun refresh() {
        // Refresh works from Content or Error; from Loading it returns without fetching.
        if (_uiState.value is FoodCustomerStorefrontsUiState.Error) {
            _uiState.value = FoodCustomerStorefrontsUiState.Loading
            load()
            return
        }
        val content = _uiState.value as? FoodCustomerStorefrontsUiState.Content ?: return
        // The current list stays visible during the fetch, and the result of load resets
        // isRefreshing either way.
        _uiState.value = content.copy(isRefreshing = true)
        load()
    }

    private fun load() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                FoodMobileApi.fetchStorefronts()
            }.onSuccess { list ->
                _uiState.value = FoodCustomerStorefrontsUiState.Content(list)
            }.onFailure { err ->
                val msg = FoodCustomerErrorUi.message(getApplication(), err)
                val current = _uiState.value
                // From Loading or Error, a failure shows the message; a failed refresh keeps the
                // old list instead.
                if (current !is FoodCustomerStorefrontsUiState.Content) {
                    _uiState.value = FoodCustomerStorefrontsUiState.Error(msg)
                } else {
                    _uiState.value = current.copy(isRefreshing = false)
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast cannot be checked: create builds this view model for whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodCustomerStorefrontsViewModel(application, userId) as T
    }
}
