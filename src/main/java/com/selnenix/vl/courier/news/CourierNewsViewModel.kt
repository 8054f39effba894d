/*
 * Fetches up to 100 news items for one user on an IO coroutine and exposes the outcome as one
 * state flow. Construction starts the first load. Refresh first flags shown content as refreshing,
 * while reload loads without that flag. On failure, shown content stays with the flag cleared, and
 * only a screen without content turns into an error message.
 */
package com.selnenix.vl.courier.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Новости для [userId] из [CourierMobileApi].
 */
class CourierNewsViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierNewsUiState>(CourierNewsUiState.Loading)
    val uiState: StateFlow<CourierNewsUiState> = _uiState

    /** Защита от двойного fetch. */
    private var isLoading = false

    init {
        load()
    }

    fun refresh() {
        val s = _uiState.value
        // From Loading or Error nothing changes here, so the screen keeps that state until the
        // fetch finishes.
        if (s is CourierNewsUiState.Content) {
            _uiState.value = s.copy(isRefreshing = true)
        }
        load()
    }

    /**
     * Использует ту же логику что [refresh], но без pull-spinner.
     */
    fun reload() = load()

    private fun load() {
        // The flag is cleared in both result branches, so a call dropped here still sees its
        // refresh flag reset when the running fetch ends.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.fetchCourierNews(userId, limit = 100) }
                .onSuccess { r ->
                    isLoading = false
                    _uiState.value = CourierNewsUiState.Content(r.items, r.unread, isRefreshing = false)
                }
                .onFailure { e ->
                    isLoading = false
                    val s = _uiState.value
                    if (s is CourierNewsUiState.Content) {
                        _uiState.value = s.copy(isRefreshing = false)
                    } else {
                        _uiState.value = CourierNewsUiState.Error(CourierErrorUi.message(getApplication(), e))
                    }
                }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever class is requested, a CourierNewsViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CourierNewsViewModel(application, userId) as T
    }
}
