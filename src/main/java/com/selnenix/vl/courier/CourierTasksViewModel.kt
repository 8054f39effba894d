/*
 * Loads the current user's courier tasks and publishes them as a state flow that moves between
 * loading, list and error. Every entry point sends its work to one private loader, which fetches
 * on the IO dispatcher and writes the result back. A plain load clears the screen to Loading.
 * Refresh keeps the list visible with a flag, and retry keeps the error visible with a flag. The
 * refresh flag decides whether a failure becomes an error screen.
 */
package com.selnenix.vl.courier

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

class CourierTasksViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierTasksUiState>(CourierTasksUiState.Loading)
    val uiState: StateFlow<CourierTasksUiState> = _uiState

    init {
        load()
    }

    fun load() {
        _uiState.value = CourierTasksUiState.Loading
        launchLoad(isRefresh = false)
    }

    fun refresh() {
        // Refresh applies only to a shown list, and a second refresh is dropped while one is
        // running.
        val current = _uiState.value as? CourierTasksUiState.Content ?: return
        if (current.isRefreshing) return
        _uiState.value = current.copy(isRefreshing = true)
        launchLoad(isRefresh = true)
    }

    fun retry() {
        // Only an error can be retried. Because isRefresh is false, a repeated failure replaces it
        // with a new Error whose isRetrying is false.
        val current = _uiState.value as? CourierTasksUiState.Error ?: return
        _uiState.value = current.copy(isRetrying = true)
        launchLoad(isRefresh = false)
    }

    private fun launchLoad(isRefresh: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Requests at most 100 tasks from offset 0. On success a new Content replaces the
                // whole list with that first page, which clears both flags.
                CourierMobileApi.fetchMyTasks(
                    userId = userId,
                    limit = 100,
                    offset = 0,
                )
            }.onSuccess { result ->
                _uiState.value = CourierTasksUiState.Content(
                    items = result.items,
                    isRefreshing = false,
                )
            }.onFailure { error ->
                val current = _uiState.value
                // A failed refresh keeps the shown list and only clears the refresh flag
                if (isRefresh && current is CourierTasksUiState.Content) {
                    _uiState.value = current.copy(isRefreshing = false)
                } else {
                    // Any other failure, including a refresh whose state is no longer Content,
                    // shows an error with the message, or the fixed text if the message is null or
                    // blank.
                    _uiState.value = CourierTasksUiState.Error(
                        message = error.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки",
                        isRetrying = false,
                    )
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CourierTasksViewModel(
                application = application,
                userId = userId,
            ) as T
        }
    }
}
