/*
 * Loads the signed-in user's directory listings and publishes them as a state flow for the UI.
 * Construction triggers load, which runs on the IO dispatcher: it resolves a user id from cached
 * or refreshed auth, then fetches that user's listings. A non-positive id ends in AuthRequired
 * without fetching. A successful fetch replaces the state with fresh Content. A failed fetch keeps
 * any shown items or reports an error.
 */
package com.selnenix.vl.directory

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DirectoryMyListingsViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    /**
     * Starts in Loading, so the UI shows progress until the first load finishes.
     */
    private val _uiState = MutableStateFlow<DirectoryMyListingsUiState>(DirectoryMyListingsUiState.Loading)
    val uiState: StateFlow<DirectoryMyListingsUiState> = _uiState

    init {
        load()
    }

    fun load() {
        viewModelScope.launch(Dispatchers.IO) {
            val userId = resolveUserId()
            // Catches the 0 that resolveUserId returns when neither cached nor refreshed auth is
            // Authorized.
            if (userId <= 0) {
                _uiState.value = DirectoryMyListingsUiState.AuthRequired
                return@launch
            }

            // Only a Content state gets the refreshing flag; Loading, Error and AuthRequired go
            // straight to the fetch.
            val current = _uiState.value as? DirectoryMyListingsUiState.Content
            if (current != null) {
                _uiState.value = current.copy(isRefreshing = true)
            }

            runCatching { DirectoryApi.fetchMyListings(userId) }
                .onSuccess { items ->
                    _uiState.value = DirectoryMyListingsUiState.Content(items = items, userId = userId)
                }
                .onFailure { throwable ->
                    if (current != null) {
                        // A failed refresh keeps the items already shown and only clears the flag,
                        // so Error appears only when there was no content yet.
                        _uiState.value = current.copy(isRefreshing = false)
                    } else {
                        _uiState.value = DirectoryMyListingsUiState.Error(
                            DirectoryApi.extractErrorMessage(
                                throwable,
                                "Не удалось загрузить ваши карточки",
                            ),
                        )
                    }
                }
        }
    }

    // Uses the cached auth state first, then falls back to a remote profile refresh; 0 means not authorized.
    private fun resolveUserId(): Int {
        val cached = authRepository.getCachedAuthState()
        if (cached is AuthState.Authorized) {
            // A missing profile id becomes 0, which load treats as auth required.
            return (cached.profile.id ?: 0L).toInt()
        }
        val remote = authRepository.refreshProfileWithRetry()
        return (remote as? AuthState.Authorized)?.profile?.id?.toInt() ?: 0
    }

    companion object {
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Ignores modelClass; the cast assumes callers request this view model.
                    return DirectoryMyListingsViewModel(application) as T
                }
            }
        }
    }
}
