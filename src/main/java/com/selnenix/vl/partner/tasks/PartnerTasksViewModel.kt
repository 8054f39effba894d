/*
 * Loads one user's partner tasks and exposes the result as a read-only StateFlow of
 * PartnerTasksUiState. load() rejects a non-positive user id without making any request. Otherwise
 * it runs the fetch on the IO dispatcher, sets isLoading around it, and stores either the items or
 * an error message. Only _uiState is changed; callers watch uiState.
 */
package com.selnenix.vl.partner.tasks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartnerTasksViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    companion object {
        /**
         * Builds this view model with the given application and user id, whatever modelClass is
         * requested.
         */
        fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PartnerTasksViewModel(application, userId) as T
            }
    }

    private val _uiState = MutableStateFlow(PartnerTasksUiState())
    val uiState: StateFlow<PartnerTasksUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    fun load() {
        if (userId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430") }
            return
        }
        // Cancels any load still running, so repeated calls start a fresh request.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // Clears the previous error first, so a retry that succeeds leaves no stale message.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { CourierMobileApi.fetchPartnerTasks(userId).items }
                .onSuccess { list ->
                    _uiState.update {
                        // Replaces the whole list, and errorMessage stays null from the reset
                        // above.
                        it.copy(isLoading = false, items = list)
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // Items from the last successful load are kept; a general message is used
                        // when the exception has none.
                        it.copy(isLoading = false, errorMessage = e.message ?: "Ошибка загрузки")
                    }
                }
        }
    }
}
