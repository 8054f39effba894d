/*
 * Loads a news feed page by page into a StateFlow of NewsFeedUiState, starting with a full reload
 * at construction. Each loadFeed call marks the loading state before launching, then fetches on
 * the IO dispatcher and replaces or appends items. The cursor from each page drives the next
 * append, and a null or blank cursor ends paging.
 */
package com.selnenix.vl.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.NewsApi
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NewsFeedViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read once at construction, this falls back to 0 when there is no current profile.
     */
    private val serviceCityId = AuthRepositoryImpl(application).getCurrentProfile()?.serviceCityId ?: 0

    private val _uiState = MutableStateFlow(NewsFeedUiState())
    val uiState: StateFlow<NewsFeedUiState> = _uiState.asStateFlow()

    init {
        loadFeed(reset = true)
    }

    fun retry() {
        loadFeed(reset = true)
    }

    fun loadFeed(reset: Boolean) {
        val current = _uiState.value
        // Drops overlapping calls so the same page is not fetched twice.
        if (current.isLoading || current.isLoadingMore) return
        // Without a cursor the last page was reached, so an append does nothing.
        if (!reset && current.nextCursor.isNullOrBlank()) return

        _uiState.update {
            if (reset) {
                it.copy(
                    items = emptyList(),
                    isLoading = true,
                    isLoadingMore = false,
                    error = null,
                    isEmpty = false,
                    nextCursor = null,
                )
            } else {
                it.copy(isLoadingMore = true)
            }
        }
        // On reset this is null, so the first page is requested.
        val cursor = if (reset) null else _uiState.value.nextCursor

        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Page size of 20 items per request
                    NewsApi.fetchNews(20, cursor, serviceCityId)
                }
            }
            // A reset replaces the list; otherwise the chunk goes after the items held when the
            // request finishes.
            result.onSuccess { chunk ->
                val merged = if (reset) chunk.items else _uiState.value.items + chunk.items
                _uiState.update {
                    it.copy(
                        items = merged,
                        isLoading = false,
                        isLoadingMore = false,
                        error = null,
                        isEmpty = merged.isEmpty(),
                        nextCursor = chunk.nextCursor,
                    )
                }
            }
            result.onFailure {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = if (it.items.isEmpty()) {
                            "Не удалось загрузить новости"
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}
