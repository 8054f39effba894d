/*
 * Loads a directory moderation queue for the signed-in user on a background thread and exposes the
 * result as Compose state, plus a one-shot stream of listing ids for the UI to open.
 * loadQueueAndAccess resolves a user id, fetches moderation access, fetches listings only for
 * moderators, then posts the outcome to the main looper. Only that posted block and the
 * main-thread callers change uiState and currentUserId. The loading flag blocks overlapping loads,
 * and the constructor's listing id is consumed by the first successful load.
 */
package com.selnenix.vl.directory.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class DirectoryModerationQueueViewModel(
    application: Application,
    private val initialOpenListingId: Int,
) : AndroidViewModel(application) {
    var uiState by mutableStateOf(
        DirectoryModerationQueueUiState(),
    )
        private set

    /**
     * Buffered, so an id sent before the UI starts collecting is kept until collected;
     * receiveAsFlow hands each id to just one collector.
     */
    private val _openDetail = Channel<Int>(Channel.BUFFERED)
    val openDetail: Flow<Int> = _openDetail.receiveAsFlow()

    private var currentUserId = 0
    /**
     * Reset to 0 after the first successful load whether or not it matched, so later reloads never
     * reopen it.
     */
    private var pendingOpenListingId = initialOpenListingId
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun selectQueue(queue: String) {
        // Picking the current queue again, or any queue while a load runs, is ignored; otherwise
        // items are cleared before the reload.
        if (uiState.queue == queue || uiState.loading) return
        uiState = uiState.copy(queue = queue, items = emptyList())
        loadQueueAndAccess()
    }

    fun loadQueueAndAccess() {
        if (uiState.loading) return
        // Captured before the thread starts so the request uses the queue selected at call time.
        val queue = uiState.queue
        // Setting loading here, on the caller's thread, is what makes the guards at the top of
        // both methods reject new loads until a posted block clears it.
        uiState = uiState.copy(loading = true, error = null, authRequired = false, noAccess = false)
        thread {
            // Runs off the main thread because it may refresh the profile over the network.
            val userId = resolveAuthorizedUserId()
            if (userId <= 0) {
                post { uiState = uiState.copy(loading = false, authRequired = true) }
                return@thread
            }
            val result = runCatching {
                val access = DirectoryApi.fetchModerationAccess(userId)
                val listings =
                    if (access.isModerator) {
                        DirectoryApi.fetchModerationListings(userId, queue, 100, 0)
                    } else {
                        // Non-moderators skip the listings request; noAccess becomes true below.
                        emptyList()
                    }
                access to listings
            }
            // runCatching turns an exception from either fetch into the failure branch, which
            // keeps the previous items and sets only the error text.
            post {
                result
                    .onSuccess { (access, listings) ->
                        currentUserId = userId
                        uiState = uiState.copy(
                            loading = false,
                            noAccess = !access.isModerator,
                            items = listings,
                        )
                        // Open the requested listing once, only if it is in the loaded queue
                        val pendingId = pendingOpenListingId
                        // Example: pending 42 with listing ids [7, 42] sends 42; with [7] nothing
                        // is sent, yet the pending id is still cleared.
                        val openPending =
                            pendingId > 0 && listings.any { it.id == pendingId }
                        val openId = if (openPending) pendingId else null
                        pendingOpenListingId = 0
                        if (openId != null) _openDetail.trySend(openId)
                    }.onFailure { error ->
                        uiState = uiState.copy(
                            loading = false,
                            error = formatDirectoryModerationError(
                                getApplication(),
                                error,
                                R.string.directory_moderation_load_error,
                            ),
                        )
                    }
            }
        }
    }

    /**
     * True only after a load has succeeded for a positive user id.
     */
    val hasUser: Boolean
        get() = currentUserId > 0

    /**
     * Uses the cached Authorized state when present, otherwise refreshes the profile; a null id
     * becomes 0 and negatives clamp to 0, so callers treat 0 as not authorized.
     */
    private fun resolveAuthorizedUserId(): Int {
        val cached = authRepository.getCachedAuthState()
        if (cached is AuthState.Authorized) {
            return (cached.profile.id ?: 0L).toInt().coerceAtLeast(0)
        }
        return when (val state = authRepository.refreshProfileWithRetry()) {
            is AuthState.Authorized -> (state.profile.id ?: 0L).toInt().coerceAtLeast(0)
            else -> 0
        }
    }

    private fun post(block: () -> Unit): Boolean = mainHandler.post(block)

    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * The listing id is passed through unchanged; a value of 0 or below opens nothing.
     */
    class Factory(
        private val application: Application,
        private val openListingId: Int,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DirectoryModerationQueueViewModel(application, openListingId) as T
        }
    }
}
