/*
 * Runs a moderation screen: it checks whether the user may moderate, loads the pending post queue,
 * and lets the moderator approve or reject posts. Each network call runs on a new background
 * thread, and its result is posted back to the main looper before uiState changes, so state is
 * only written on the main thread. The loading flag acts as a lock: loadQueue, approve and reject
 * return early while it is set, so only one request runs at a time. One-shot feedback, such as
 * toasts and the request to scroll to a post, goes out through a buffered channel exposed as a
 * Flow.
 */
package com.selnenix.vl.community.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.CommunityApi
import com.selnenix.vl.R
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow

class CommunityModerationViewModel(
    application: Application,
    private val userId: Int,
    val serviceCityTimezone: String,
    private val initialOpenPostId: Int,
) : AndroidViewModel(application) {

    /**
     * Lets the background threads hand their results back to the main thread before touching
     * uiState.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    var uiState by mutableStateOf(CommunityModerationUiState())
        private set
    /**
     * trySend never suspends; if the buffer is full, the event is dropped. receiveAsFlow hands
     * each event to only one collector.
     */
    private val _events = Channel<CommunityModerationEvent>(Channel.BUFFERED)
    val events: Flow<CommunityModerationEvent> = _events.receiveAsFlow()

    private var hasLoaded = false
    /**
     * The post to open after the first successful load. Zero or below means there is none, and it
     * is cleared once used.
     */
    private var pendingOpenPostId = initialOpenPostId

    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    fun start() {
        // Only the first call loads the queue; a later reload must call loadQueue directly.
        if (hasLoaded) return
        hasLoaded = true
        loadQueue()
    }

    fun setSendCityPush(value: Boolean) {
        uiState = uiState.copy(sendCityPush = value)
    }

    fun loadQueue() {
        if (uiState.loading) return
        uiState = uiState.copy(loading = true, error = false)
        thread {
            val result = runCatching {
                val access = CommunityApi.fetchModerationAccess(userId)
                // For example, a moderator who has canApprove false and isAdmin false gets false
                // and an empty list, and the queue is never fetched.
                val allowed = access.isModerator && (access.canApprove || access.isAdmin)
                if (!allowed) {
                    allowed to emptyList()
                } else {
                    val queue = CommunityApi.fetchModerationPosts(
                        userId,
                        "pending",
                        100,
                        0,
                    )
                    true to queue.items
                }
            }
            // A failure in either API call ends up in onFailure, which keeps the items already
            // shown.
            mainHandler.post {
                result.onSuccess { (canModerate, items) ->
                    uiState = uiState.copy(
                        loading = false,
                        error = false,
                        loaded = true,
                        canModerate = canModerate,
                        items = items,
                    )
                    // Runs after items is set, so the target post is looked up in the fresh queue.
                    consumePendingScroll()
                }.onFailure {
                    uiState = uiState.copy(loading = false, error = true)
                }
            }
        }
    }

    private fun consumePendingScroll() {
        if (pendingOpenPostId <= 0) return
        val target = pendingOpenPostId
        // Cleared before the check, so a post that is missing is reported once and not looked for
        // again on later reloads.
        pendingOpenPostId = 0
        if (uiState.items.any { it.id == target }) {
            _events.trySend(CommunityModerationEvent.ScrollToPost(target))
        } else if (!uiState.loading) {
            _events.trySend(
                CommunityModerationEvent.ShowToast(str(R.string.community_moderation_empty)),
            )
        }
    }

    fun approve(postId: Int, displayMode: String) {
        if (uiState.loading) return
        // Read before the thread starts, so toggling the switch during the request does not change
        // what is sent.
        val sendCityPush = uiState.sendCityPush
        uiState = uiState.copy(loading = true)
        thread {
            val result = runCatching {
                CommunityApi.approveModerationPost(userId, postId, sendCityPush, displayMode)
            }
            mainHandler.post {
                result.onSuccess {
                    // Removes the handled post locally instead of reloading the queue.
                    uiState = uiState.copy(
                        loading = false,
                        items = uiState.items.filterNot { it.id == postId },
                    )
                }
                result.onFailure {
                    uiState = uiState.copy(loading = false)
                    _events.trySend(
                        CommunityModerationEvent.ShowToast(
                            str(R.string.community_moderation_action_error),
                        ),
                    )
                }
            }
        }
    }

    fun reject(postId: Int, reason: String) {
        if (uiState.loading) return
        // A reason that is blank after trimming is refused with a toast; no request is made and
        // loading stays unchanged.
        val normalized = reason.trim()
        if (normalized.isBlank()) {
            _events.trySend(
                CommunityModerationEvent.ShowToast(
                    str(R.string.community_moderation_reject_required),
                ),
            )
            return
        }
        uiState = uiState.copy(loading = true)
        thread {
            val result = runCatching {
                CommunityApi.rejectModerationPost(userId, postId, normalized)
            }
            mainHandler.post {
                result.onSuccess {
                    uiState = uiState.copy(
                        loading = false,
                        items = uiState.items.filterNot { it.id == postId },
                    )
                }
                result.onFailure {
                    uiState = uiState.copy(loading = false)
                    _events.trySend(
                        CommunityModerationEvent.ShowToast(
                            str(R.string.community_moderation_action_error),
                        ),
                    )
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val serviceCityTimezone: String,
        private val openPostId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The view model is returned whatever class was requested, so a wrong modelClass only
         * fails when the result is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CommunityModerationViewModel(
                application = application,
                userId = userId,
                serviceCityTimezone = serviceCityTimezone,
                initialOpenPostId = openPostId,
            ) as T
        }
    }
}
