/*
 * Loads one dispatch photo check for a given user and lets the screen approve or reject it. Screen
 * state lives in a single StateFlow that is replaced by a copy on every change, while one-off
 * texts go out through a buffered channel read as a flow. Loading starts as soon as the view model
 * is built, and approve and reject both pass through decide, which stops overlapping submissions.
 */
package com.selnenix.vl.courier.dispatch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPhotoCheckReviewDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierPhotoCheckReviewViewModel(
    application: Application,
    val userId: Int,
    val checkId: Int,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CourierPhotoCheckReviewState())
    val state: StateFlow<CourierPhotoCheckReviewState> = _state

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The API call runs on the IO dispatcher, and runCatching turns any thrown exception
            // into a Result, so a failure becomes error text instead of ending the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { CourierMobileApi.fetchDispatchPhotoCheck(userId, checkId) } }
            // A successful load also clears any earlier error, so calling load again after a
            // failure restores the screen.
            result.onSuccess { review ->
                _state.value = _state.value.copy(check = review, isLoading = false, error = null)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = CourierErrorUi.message(getApplication(), error))
            }
        }
    }

    fun setRejectDialog(visible: Boolean) {
        _state.value = _state.value.copy(showRejectDialog = visible)
    }

    fun approve() {
        decide("Фотоконтроль принят") { CourierMobileApi.approveDispatchPhotoCheck(userId, checkId) }
    }

    fun reject(reason: String) {
        decide("Отклонено — курьеру назначена повторная проверка") {
            CourierMobileApi.rejectDispatchPhotoCheck(userId, checkId, reason)
        }
    }

    private fun decide(successMessage: String, block: () -> CourierPhotoCheckReviewDto) {
        // isSubmitting is set right away, before the coroutine starts, so a second tap that
        // arrives while a request is in flight returns here.
        if (_state.value.isSubmitting) return
        _state.value = _state.value.copy(isSubmitting = true, showRejectDialog = false)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { block() } }
            result.onSuccess { review ->
                _state.value = _state.value.copy(check = review, isSubmitting = false)
                _messages.send(successMessage)
            }.onFailure { error ->
                _state.value = _state.value.copy(isSubmitting = false)
                // On failure the current check stays as it is, and the error reaches the user as a
                // one-off message rather than through state.error.
                _messages.send(CourierErrorUi.message(getApplication(), error))
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val checkId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked, so every modelClass requested from this factory gets this
            // view model.
            return CourierPhotoCheckReviewViewModel(application, userId, checkId) as T
        }
    }
}
