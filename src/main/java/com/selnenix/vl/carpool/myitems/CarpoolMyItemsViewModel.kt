/*
 * Keeps the "my items" screen state in a StateFlow and fetches the signed-in user's rides or
 * requests for the selected tab. selectTab changes the tab and then calls load. load marks the
 * state as loading, then launches a coroutine that calls CarpoolApi on the IO dispatcher. A result
 * for a tab the user has since left still stores its list but leaves isLoading and error alone,
 * because those fields describe the visible tab.
 */
package com.selnenix.vl.carpool.myitems

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.resolveWebSessionCookie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CarpoolMyItemsViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository: AuthRepository = AuthRepositoryImpl(application.applicationContext)
    // Non-positive ids are treated as "no signed-in user".
    val currentUserId: Long = authRepository.getCurrentProfile()?.id?.takeIf { it > 0L } ?: 0L
    /**
     * Starts with isLoading true, so the screen shows loading until load finishes.
     */
    private val _uiState = MutableStateFlow(CarpoolMyItemsUiState())
    val uiState: StateFlow<CarpoolMyItemsUiState> = _uiState.asStateFlow()

    fun selectTab(tab: MyItemsTab) {
        // Choosing the tab that is already selected does nothing, so no second fetch starts.
        if (_uiState.value.tab == tab) return
        _uiState.update { it.copy(tab = tab) }
        load()
    }

    fun load() {
        // With no signed-in user this returns before touching the state, so isLoading stays at its
        // initial true.
        if (currentUserId <= 0L) return
        // Captured before launching so the coroutine can tell whether the user switched tabs while
        // the request ran.
        val tab = _uiState.value.tab
        _uiState.update { it.copy(isLoading = true, error = null) }
        val sessionCookie = resolveWebSessionCookie(authRepository)
        viewModelScope.launch {
            when (tab) {
                MyItemsTab.RIDES -> {
                    runCatching { withContext(Dispatchers.IO) { CarpoolApi.fetchMyRides(sessionCookie, currentUserId) } }
                        .onSuccess { page ->
                            _uiState.update {
                                it.copy(
                                    rides = page.items,
                                    isLoading = it.isLoading && it.tab != tab,
                                    error = if (it.tab == tab) null else it.error
                                )
                            }
                        }
                        .onFailure {
                            // A failure clears this tab's list, and the error text is shown only
                            // if this tab is still selected.
                            _uiState.update {
                                it.copy(
                                    rides = emptyList(),
                                    isLoading = it.isLoading && it.tab != tab,
                                    error = if (it.tab == tab) errorText() else it.error
                                )
                            }
                        }
                }

                // Same logic as the rides branch, applied to the requests list.
                MyItemsTab.REQUESTS -> {
                    runCatching { withContext(Dispatchers.IO) { CarpoolApi.fetchMyRequests(sessionCookie, currentUserId) } }
                        .onSuccess { page ->
                            _uiState.update {
                                it.copy(
                                    requests = page.items,
                                    isLoading = it.isLoading && it.tab != tab,
                                    error = if (it.tab == tab) null else it.error
                                )
                            }
                        }
                        .onFailure {
                            _uiState.update {
                                it.copy(
                                    requests = emptyList(),
                                    isLoading = it.isLoading && it.tab != tab,
                                    error = if (it.tab == tab) errorText() else it.error
                                )
                            }
                        }
                }
            }
        }
    }

    private fun errorText(): String =
        getApplication<Application>().getString(R.string.carpool_my_load_error)
}
