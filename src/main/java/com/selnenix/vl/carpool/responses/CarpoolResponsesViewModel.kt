/*
 * Backs the carpool responses screen by keeping the tab, items, counters, loading flag and pending
 * rating target in one StateFlow, with error text sent through a buffered channel as one-shot
 * toasts. Each load fetches incoming or outgoing responses on the IO dispatcher, and every
 * mutating call goes through action, which reloads the current tab on success.
 */
package com.selnenix.vl.carpool.responses

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolResponseCountersDto
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.resolveWebSessionCookie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class CarpoolResponsesViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository: AuthRepository = AuthRepositoryImpl(application.applicationContext)

    /**
     * Falls back to 0 when there is no profile or its id is not positive, and load then returns at
     * once on every call.
     */
    val currentUserId: Long = authRepository.getCurrentProfile()?.id?.takeIf { it > 0L } ?: 0L

    private val _uiState = MutableStateFlow(CarpoolResponsesUiState())
    val uiState: StateFlow<CarpoolResponsesUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED capacity lets messages queue while no collector is active, so send suspends only
     * once the buffer fills.
     */
    private val _toasts = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = _toasts.receiveAsFlow()

    fun selectTab(tab: ResponsesTab) {
        // Re-selecting the shown tab skips a redundant fetch.
        if (_uiState.value.tab == tab) return
        _uiState.update { it.copy(tab = tab) }
        load()
    }

    fun load() {
        if (currentUserId <= 0L) return
        // The tab is captured before launching so a late result can be matched against the tab it
        // was fetched for.
        val tab = _uiState.value.tab
        _uiState.update { it.copy(isLoading = true) }
        // The cookie is resolved on the calling thread before the coroutine starts and may be
        // null.
        val cookie = authRepository.resolveWebSessionCookie()
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (tab == ResponsesTab.INCOMING) {
                        CarpoolApi.fetchIncomingResponses(cookie, currentUserId)
                    } else {
                        CarpoolApi.fetchOutgoingResponses(cookie, currentUserId)
                    }
                }
            }.onSuccess { dto ->
                _uiState.update {
                    // If the user switched tabs while this request ran, its result is dropped and
                    // the newer load owns isLoading.
                    if (it.tab != tab) it else it.copy(items = dto.items, counters = dto.counters, isLoading = false)
                }
            }.onFailure { e ->
                _uiState.update { if (it.tab != tab) it else it.copy(items = emptyList(), counters = CarpoolResponseCountersDto(), isLoading = false) }
                // The message is built from the throwable, with a generic and an auth-required
                // fallback string.
                _toasts.send(
                    CarpoolErrorMessage.toUserMessage(
                        e,
                        getString(R.string.carpool_responses_load_error),
                        getString(R.string.carpool_auth_required)
                    )
                )
            }
        }
    }

    fun accept(item: CarpoolResponseDto) {
        // Accept and reject share one endpoint and differ only in the decision string.
        action { cookie -> CarpoolApi.decideRideResponse(cookie, item.id, "accept", currentUserId) }
    }

    fun reject(item: CarpoolResponseDto) {
        action { cookie -> CarpoolApi.decideRideResponse(cookie, item.id, "reject", currentUserId) }
    }

    fun complete(item: CarpoolResponseDto) {
        action { cookie -> CarpoolApi.completeRideResponse(cookie, item.id, currentUserId) }
    }

    fun cancel(item: CarpoolResponseDto) {
        action { cookie -> CarpoolApi.cancelRideResponse(cookie, item.id, currentUserId) }
    }

    fun requestRating(item: CarpoolResponseDto) {
        _uiState.update { it.copy(showRatingFor = item.id) }
    }

    fun dismissRating() {
        _uiState.update { it.copy(showRatingFor = null) }
    }

    fun submitRating(rating: Int) {
        // Nothing happens unless requestRating set a target, and the dialog closes before the
        // request, so it stays closed even if the review fails.
        val responseId = _uiState.value.showRatingFor ?: return
        _uiState.update { it.copy(showRatingFor = null) }
        action { cookie ->
            CarpoolApi.createRideReview(
                cookie,
                responseId,
                rating,
                null,
                currentUserId
            )
        }
    }

    /**
     * Success reloads the active tab so the list and counters reflect the change, while failure
     * only sends a toast and leaves the state as it was.
     */
    private fun action(block: (String?) -> Unit) {
        val cookie = authRepository.resolveWebSessionCookie()
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { block(cookie) } }
                .onSuccess { load() }
                .onFailure { e ->
                    _toasts.send(
                        CarpoolErrorMessage.toUserMessage(
                            e,
                            getString(R.string.carpool_responses_action_error),
                            getString(R.string.carpool_auth_required)
                        )
                    )
                }
        }
    }

    private fun getString(resId: Int): String = getApplication<Application>().getString(resId)
}
