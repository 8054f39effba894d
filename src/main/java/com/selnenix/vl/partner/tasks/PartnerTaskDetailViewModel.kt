/*
 * Loads one partner task by its id and exposes it through a StateFlow for the detail screen.
 * Nothing is fetched until load is called, and each call cancels the fetch still running before it
 * starts a new one on the IO dispatcher. The companion factory supplies the user and task ids that
 * load checks.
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

class PartnerTaskDetailViewModel(
    application: Application,
    private val userId: Int,
    private val taskId: Int
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(PartnerTaskDetailUiState())
    val uiState: StateFlow<PartnerTaskDetailUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    fun load() {
        // Both ids must be positive; otherwise no request is made and only the access error is
        // set.
        if (userId <= 0 || taskId <= 0) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
            return
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // On failure, a previously loaded item stays in the state, and errorMessage is set to
            // the exception's message, which may be null.
            runCatching { CourierMobileApi.fetchPartnerTaskById(userId, taskId) }
                .onSuccess { data ->
                    _uiState.update { it.copy(isLoading = false, item = data) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    companion object {
        fun factory(
            application: Application,
            userId: Int,
            taskId: Int
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PartnerTaskDetailViewModel(application, userId, taskId) as T
                }
            }
    }
}
