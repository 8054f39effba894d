package com.selnenix.vl.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {

    data class UiState(
        val items: List<AuthRepository.NotificationItem> = emptyList(),
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val error: String? = null,
        val unreadOnly: Boolean = false,
        val hasMore: Boolean = true,
        val unreadCount: Int = 0
    )

    private val authRepository = AuthRepositoryImpl(application)

    private val _uiState = MutableStateFlow(UiState(isLoading = true))
    val uiState: StateFlow<UiState> = _uiState

    private var offset = 0
    private var total = 0
    /** Set to true only when there were unread notifications that need to be marked read. */
    var hasUnreadToMark = false
        private set

    companion object {
        private const val PAGE_LIMIT = 30
    }

    init { loadInitial() }

    fun loadInitial() {
        val unreadOnly = _uiState.value.unreadOnly
        _uiState.value = UiState(isLoading = true, unreadOnly = unreadOnly)
        offset = 0
        total = 0

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                authRepository.fetchNotifications(PAGE_LIMIT, 0, unreadOnly)
            }.onSuccess { page ->
                total = page.total
                offset = page.items.size
                // Loads only ever set this flag; only the mark-read calls clear it.
                if (page.unreadCount > 0) hasUnreadToMark = true
                _uiState.update {
                    it.copy(
                        items = page.items,
                        isLoading = false,
                        error = null,
                        hasMore = page.items.size < page.total,
                        unreadCount = page.unreadCount
                    )
                }
            }.onFailure {
                _uiState.update { it.copy(isLoading = false, error = "Не удалось загрузить уведомления") }
            }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // Refuses to page while any load is running, so two requests never fetch the same offset
        // or append out of order.
        if (current.isLoadingMore || !current.hasMore || current.isLoading) return

        _uiState.update { it.copy(isLoadingMore = true) }
        val nextOffset = offset
        val unreadOnly = current.unreadOnly

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                authRepository.fetchNotifications(PAGE_LIMIT, nextOffset, unreadOnly)
            }.onSuccess { page ->
                total = page.total
                // Advances from the offset captured at launch, so with nextOffset 30 and a 15-item
                // page the next request starts at 45.
                offset = nextOffset + page.items.size
                if (page.unreadCount > 0) hasUnreadToMark = true
                _uiState.update {
                    it.copy(
                        items = it.items + page.items,
                        isLoadingMore = false,
                        hasMore = offset < total,
                        unreadCount = page.unreadCount
                    )
                }
            }.onFailure {
                // Offset and hasMore stay unchanged, so the next loadMore retries the same page.
                _uiState.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    fun switchFilter(unreadOnly: Boolean) {
        if (_uiState.value.unreadOnly == unreadOnly) return
        // The new filter is stored first because loadInitial reads it back from the state.
        _uiState.update { it.copy(unreadOnly = unreadOnly) }
        loadInitial()
    }

    /** Mark as read on the server only — does NOT update local UI state. */
    fun markAllRead() {
        if (!hasUnreadToMark) return
        // Cleared before the request, so repeated calls send it once; a failed request is not
        // re-sent until a later load sees unread items again.
        hasUnreadToMark = false
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { authRepository.markAllNotificationsRead() }
        }
    }

    /** Update local UI state (mark items read, zero the unread count) and mark as read on the server. */
    fun markAllReadNow() {
        if (_uiState.value.unreadCount == 0 && _uiState.value.items.all { it.isRead }) return
        hasUnreadToMark = false
        // In the unread-only view every item is now read and no longer matches the filter, so the
        // list is emptied.
        _uiState.update { state ->
            if (state.unreadOnly) state.copy(items = emptyList(), unreadCount = 0)
            else state.copy(items = state.items.map { if (it.isRead) it else it.copy(isRead = true) }, unreadCount = 0)
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { authRepository.markAllNotificationsRead() }
        }
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return NotificationsViewModel(application) as T
        }
    }
}
