/*
 * Loads one news item by newsId for userId and exposes it as a StateFlow of Loading, Content or
 * Error. load() runs from init and from retry(). Each call resets the state to Loading, then
 * fetches on an IO coroutine and marks the item read. Fetch errors become Error, with text built
 * by CourierErrorUi from the application context. The nested Factory passes Application, userId
 * and newsId into the model.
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

class CourierNewsDetailViewModel(
    application: Application,
    val userId: Int,
    val newsId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<CourierNewsDetailUiState>(CourierNewsDetailUiState.Loading)
    val uiState: StateFlow<CourierNewsDetailUiState> = _uiState

    init {
        load()
    }

    /**
     * No guard against a running load, so each call starts another fetch, and the last one to
     * finish sets the state.
     */
    fun retry() {
        load()
    }

    private fun load() {
        _uiState.value = CourierNewsDetailUiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Only a failure of this fetch reaches onFailure; the read mark runs only after
                // the item has arrived.
                val item = CourierMobileApi.fetchCourierNewsById(userId, newsId)
                // Marking as read is best-effort; its failure does not affect the result.
                runCatching { CourierMobileApi.markCourierNewsRead(userId, newsId) }
                item
            }.onSuccess { item -> _uiState.value = CourierNewsDetailUiState.Content(item) }
                .onFailure { e ->
                    _uiState.value = CourierNewsDetailUiState.Error(CourierErrorUi.message(getApplication<Application>(), e))
                }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val newsId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierNewsDetailViewModel(application, userId, newsId) as T
    }
}
