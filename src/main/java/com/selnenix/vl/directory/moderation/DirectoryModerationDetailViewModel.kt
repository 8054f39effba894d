/*
 * Drives the moderation detail screen for one listing. load fetches the moderator's access and the
 * listing detail, then approve or reject sends the decision and reports back through events. Each
 * network call runs on a plain worker thread, and its result is posted to the main looper, so
 * uiState and currentUserId are written only on the main thread. The loading flag also blocks a
 * second action while a request is in flight. The actions stay inert until a successful load sets
 * currentUserId. Success emits a toast followed by Done, while failure resets loading and shows a
 * toast, or sets error for the initial load.
 */
package com.selnenix.vl.directory.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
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
import kotlinx.coroutines.flow.receiveAsFlow

class DirectoryModerationDetailViewModel(
    application: Application,
    private val listingId: Int,
) : AndroidViewModel(application) {

    /**
     * Makes load fetch only once per ViewModel instance; it is set before the fetch, so a failed
     * load is not retried through load.
     */
    private var hasLoaded = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private val authRepository by lazy { AuthRepositoryImpl(application) }

    var uiState by mutableStateOf(DirectoryModerationDetailUiState())
        private set

    /**
     * A buffered channel keeps events that are sent while no collector is active; receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<DirectoryModerationDetailEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * Stays 0 until a load succeeds, and approve and reject do nothing while it is not positive.
     */
    private var currentUserId: Int = 0

    private fun str(@StringRes resId: Int): String = getApplication<Application>().getString(resId)

    fun load() {
        if (hasLoaded) return
        hasLoaded = true
        loadDetail()
    }

    fun onCommentChange(v: String) {
        uiState = uiState.copy(rejectComment = v)
    }

    private fun loadDetail() {
        // A non-positive listing id goes straight to authRequired, with no auth lookup or network
        // call.
        if (listingId <= 0) {
            uiState = uiState.copy(authRequired = true)
            return
        }
        uiState = uiState.copy(loading = true, error = null)
        thread {
            // This runs on the worker thread because it can fall back to refreshProfileWithRetry
            // when no cached authorized state exists.
            val userId = resolveAuthorizedUserId()
            if (userId <= 0) {
                post { uiState = uiState.copy(loading = false, authRequired = true) }
                return@thread
            }
            // Both requests share one runCatching, with access fetched first, so a failure in
            // either leaves detail unset and shows a single load error.
            val result = runCatching {
                val access = DirectoryApi.fetchModerationAccess(userId)
                val detail = DirectoryApi.fetchModerationListingDetail(listingId, userId)
                access to detail
            }
            post {
                result
                    .onSuccess { (access, detail) ->
                        currentUserId = userId
                        uiState = uiState.copy(
                            loading = false,
                            detail = detail,
                            canApprove = access.canApprove,
                        )
                    }
                    .onFailure { t ->
                        uiState = uiState.copy(
                            loading = false,
                            error = formatDirectoryModerationError(
                                getApplication(),
                                t,
                                R.string.directory_detail_load_error,
                            ),
                        )
                    }
            }
        }
    }

    /** A listing that is not on moderation but has pending changes is reviewed as a set of changes. */
    fun isChangesReview(): Boolean {
        // For example, status "approved" with two pending changes gives true, while status
        // "on_moderation" gives false whatever its pending changes are.
        val d = uiState.detail ?: return false
        return d.status != "on_moderation" && d.pendingChanges.isNotEmpty()
    }

    fun approve() {
        // The loading check blocks repeated taps while a load or decision request is running.
        if (listingId <= 0 || currentUserId <= 0 || uiState.loading) return
        uiState = uiState.copy(loading = true)
        // This is read on the main thread before the worker starts, so the choice of endpoint
        // matches the detail the user was viewing.
        val changes = isChangesReview()
        thread {
            val result = runCatching {
                if (changes) DirectoryApi.approveListingChanges(listingId, currentUserId)
                else DirectoryApi.approveModerationListing(listingId, currentUserId)
            }
            post {
                result
                    .onSuccess {
                        // On success loading stays true, so the actions remain blocked until the
                        // screen handles Done.
                        _events.trySend(
                            DirectoryModerationDetailEvent.ShowToast(
                                str(R.string.directory_moderation_approve_success),
                            ),
                        )
                        _events.trySend(DirectoryModerationDetailEvent.Done)
                    }
                    .onFailure { t ->
                        uiState = uiState.copy(loading = false)
                        _events.trySend(
                            DirectoryModerationDetailEvent.ShowToast(
                                formatDirectoryModerationError(
                                    getApplication(),
                                    t,
                                    R.string.directory_moderation_approve_error,
                                ),
                            ),
                        )
                    }
            }
        }
    }

    fun reject() {
        if (listingId <= 0 || currentUserId <= 0 || uiState.loading) return
        // The trimmed text is what gets sent. For example, "  ok " sends "ok", while "   " shows
        // the required-comment toast and makes no request.
        val comment = uiState.rejectComment.trim()
        if (comment.isBlank()) {
            _events.trySend(
                DirectoryModerationDetailEvent.ShowToast(
                    str(R.string.directory_moderation_reject_comment_required),
                ),
            )
            return
        }
        uiState = uiState.copy(loading = true)
        val changes = isChangesReview()
        thread {
            val result = runCatching {
                if (changes) DirectoryApi.rejectListingChanges(listingId, currentUserId, comment)
                else DirectoryApi.rejectModerationListing(listingId, currentUserId, comment)
            }
            post {
                result
                    .onSuccess {
                        _events.trySend(
                            DirectoryModerationDetailEvent.ShowToast(
                                str(R.string.directory_moderation_reject_success),
                            ),
                        )
                        _events.trySend(DirectoryModerationDetailEvent.Done)
                    }
                    .onFailure { t ->
                        uiState = uiState.copy(loading = false)
                        _events.trySend(
                            DirectoryModerationDetailEvent.ShowToast(
                                formatDirectoryModerationError(
                                    getApplication(),
                                    t,
                                    R.string.directory_moderation_reject_error,
                                ),
                            ),
                        )
                    }
            }
        }
    }

    /**
     * The cached Authorized state is used first, and the profile is refreshed only when that state
     * is absent. A missing id gives 0 and a negative id is clamped to 0, so callers treat any
     * non-positive result as unauthenticated.
     */
    private fun resolveAuthorizedUserId(): Int {
        val cached = authRepository.getCachedAuthState() as? AuthState.Authorized
        if (cached != null) return cached.profile.id?.toInt()?.coerceAtLeast(0) ?: 0
        val refreshed = authRepository.refreshProfileWithRetry()
        return when (refreshed) {
            is AuthState.Authorized -> refreshed.profile.id?.toInt()?.coerceAtLeast(0) ?: 0
            else -> 0
        }
    }

    /**
     * Returns the Boolean from Handler.post, which every caller here ignores.
     */
    private fun post(action: () -> Unit): Boolean = mainHandler.post { action() }

    class Factory(
        private val application: Application,
        private val listingId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Builds this ViewModel whatever class is requested, so the unchecked cast holds only when
         * DirectoryModerationDetailViewModel is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DirectoryModerationDetailViewModel(application, listingId) as T
        }
    }
}
