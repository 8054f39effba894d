/*
 * Holds and updates the category list screen state, and starts loading as soon as it is created.
 * Each load first shows any cached categories, then fetches up to 100 from the API on the IO
 * dispatcher. A success is cached; a failure falls back to the content already shown, then the
 * cache, then an error. refresh acts only from the Content state and retry only from the Error
 * state, and each flags its progress before reloading.
 */
package com.selnenix.vl.directory

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryCache
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DirectoryCategoriesViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    private val _uiState = MutableStateFlow<DirectoryCategoriesUiState>(DirectoryCategoriesUiState.Loading)
    val uiState: StateFlow<DirectoryCategoriesUiState> = _uiState

    init {
        load()
    }

    /**
     * Yields the signed-in profile id, or null when not authorized or when the id is not positive;
     * for example, an id of 0 gives null.
     */
    private fun currentUserId(): Int? =
        (authRepository.getCachedAuthState() as? AuthState.Authorized)?.profile?.id?.toInt()?.takeIf { it > 0 }

    fun load() {
        _uiState.value = DirectoryCategoriesUiState.Loading
        launchLoad(isRefresh = false)
    }

    fun refresh() {
        // Does nothing unless content is shown or while a refresh is already running, so repeated
        // taps cannot start parallel refreshes.
        val current = _uiState.value as? DirectoryCategoriesUiState.Content ?: return
        if (current.isRefreshing) return
        _uiState.value = current.copy(isRefreshing = true)
        launchLoad(isRefresh = true)
    }

    fun retry() {
        val current = _uiState.value as? DirectoryCategoriesUiState.Error ?: return
        _uiState.value = current.copy(isRetrying = true)
        launchLoad(isRefresh = false)
    }

    private fun launchLoad(isRefresh: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val cached = DirectoryCache.readCategories(getApplication())
            // A refresh skips this step, so the list already on screen and its refreshing flag
            // stay as they are until the fetch ends.
            if (cached.isNotEmpty() && !isRefresh) {
                _uiState.value = DirectoryCategoriesUiState.Content(cached, isRefreshing = true)
            }
            val result = runCatching { DirectoryApi.fetchCategories(100, 0, currentUserId()) }
            result.onSuccess { items ->
                DirectoryCache.saveCategories(getApplication(), items)
                _uiState.value = DirectoryCategoriesUiState.Content(items = items, isRefreshing = false)
            }.onFailure { throwable ->
                val currentState = _uiState.value
                // Content already on screen is kept with its spinner cleared. The Error state
                // appears only when nothing is shown and the cache is empty, and its isRetrying
                // flag goes back to false.
                when {
                    currentState is DirectoryCategoriesUiState.Content -> {
                        _uiState.value = currentState.copy(isRefreshing = false)
                    }
                    cached.isNotEmpty() -> {
                        _uiState.value = DirectoryCategoriesUiState.Content(cached, isRefreshing = false)
                    }
                    else -> {
                        _uiState.value = DirectoryCategoriesUiState.Error(
                            message = DirectoryApi.extractErrorMessage(throwable, "Не удалось загрузить справочник"),
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Lets the view model be built with the Application that AndroidViewModel needs.
         */
        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    DirectoryCategoriesViewModel(application) as T
            }
    }
}
