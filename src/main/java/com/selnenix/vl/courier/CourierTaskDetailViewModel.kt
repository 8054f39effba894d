/*
 * Loads one courier task for a given user and task id and exposes it as a state flow of loading,
 * content or error. Construction starts the first load, which calls the API off the main thread
 * and replaces the state when the call ends. Retry repeats the load only after a failure. The
 * nested factory passes in the ids the view model needs at construction.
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

class CourierTaskDetailViewModel(
    application: Application,
    val userId: Int,
    val taskId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierTaskDetailUiState>(CourierTaskDetailUiState.Loading)
    val uiState: StateFlow<CourierTaskDetailUiState> = _uiState

    init {
        load()
    }

    fun load() {
        _uiState.value = CourierTaskDetailUiState.Loading
        // The fetch runs on the IO dispatcher inside viewModelScope, so clearing the view model
        // cancels it.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Any thrown exception becomes an Error state, and a null or blank message falls
                // back to the fixed text.
                CourierMobileApi.fetchMyTaskById(userId = userId, taskId = taskId)
            }.onSuccess { task ->
                _uiState.value = CourierTaskDetailUiState.Content(task)
            }.onFailure { error ->
                _uiState.value = CourierTaskDetailUiState.Error(
                    error.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки",
                )
            }
        }
    }

    fun retry() {
        // Calls made while loading or showing content are ignored.
        if (_uiState.value !is CourierTaskDetailUiState.Error) return
        load()
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val taskId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: this view model is returned whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CourierTaskDetailViewModel(
                application = application,
                userId = userId,
                taskId = taskId,
            ) as T
        }
    }
}
