/*
 * Loads one news item for the current profile's service city and exposes the outcome as a
 * StateFlow of NewsDetailUiState. A caller invokes load with an id, and the state then moves to
 * Loading and then to Content or Error. The network fetch runs on the IO dispatcher inside
 * viewModelScope.
 */
package com.selnenix.vl.news.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.NewsApi
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NewsDetailViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The city id is read once, when the view model is built, and is 0 when no profile is stored.
     */
    private val serviceCityId = AuthRepositoryImpl(application).currentProfile?.serviceCityId ?: 0
    private val _uiState = MutableStateFlow<NewsDetailUiState>(NewsDetailUiState.Loading)
    val uiState: StateFlow<NewsDetailUiState> = _uiState.asStateFlow()

    fun load(newsId: Int) {
        // Ids of zero or below go straight to Error without any request.
        if (newsId <= 0) {
            _uiState.value = NewsDetailUiState.Error("Некорректный идентификатор новости")
            return
        }
        _uiState.value = NewsDetailUiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { NewsApi.fetchNewsDetail(newsId, serviceCityId) }
            }.onSuccess { item ->
                _uiState.value = NewsDetailUiState.Content(item)
            }.onFailure {
                _uiState.value = NewsDetailUiState.Error("Не удалось загрузить новость")
            }
        }
    }
}
