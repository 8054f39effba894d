/*
 * Runs the moderation screen for carpool verification requests. It resolves the signed-in user and
 * a web session cookie, checks moderator access, loads the pending review queue and fetches detail
 * for one request. It also submits needs-fix, reject or approve decisions. Network calls run on
 * plain background threads, and their results reach uiState only through post, which runs them on
 * the main looper. A loading flag in uiState stops loadQueue and performDecision from starting
 * while a request is in flight. Each successful decision clears the comment and reloads the queue,
 * which then opens the detail of the first item.
 */
package com.selnenix.vl.carpool.verification.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolVerificationModerationItemDto
import com.selnenix.vl.resolveWebSessionCookie
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class CarpoolModerationViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Lets worker threads hand their results back to the main thread, where uiState and follow-up
     * calls are handled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val authRepository by lazy { AuthRepositoryImpl(application) }

    var uiState by mutableStateOf(CarpoolModerationUiState())
        private set

    /**
     * The buffered channel lets trySend queue toast text without suspending. receiveAsFlow hands
     * each message to only one collector.
     */
    private val _events = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = _events.receiveAsFlow()

    /**
     * Stays 0 until loadQueue has passed the auth and session checks and the access call has
     * succeeded. Until then, loadDetail returns at once.
     */
    private var userId: Long = 0L
    /**
     * Makes start run the first load only once. Later refreshes go through loadQueue directly.
     */
    private var hasLoaded: Boolean = false

    fun start() {
        if (hasLoaded) return
        hasLoaded = true
        loadQueue()
    }

    fun onCommentChange(v: String) {
        uiState = uiState.copy(comment = v)
    }

    fun loadQueue() {
        // Skips the call while any request is marked loading, including a loadDetail or a
        // decision.
        if (uiState.loading) return
        // Resets the earlier error and access flags so a retry starts from a clean state.
        uiState = uiState.copy(loading = true, error = null, authRequired = false, noAccess = false)
        thread {
            val uid = resolveAuthorizedUserId()
            // resolveAuthorizedUserId returns 0 for any unauthorized state or missing profile id,
            // so this shows the sign-in requirement.
            if (uid <= 0L) {
                post { uiState = uiState.copy(loading = false, authRequired = true) }
                return@thread
            }
            val session = authRepository.resolveWebSessionCookie()
            if (session.isNullOrBlank()) {
                post { uiState = uiState.copy(loading = false, authRequired = true) }
                return@thread
            }
            runCatching { CarpoolApi.fetchModerationAccess(session, uid) }
                .onSuccess { access ->
                    if (!access.isModerator) {
                        // The user id is kept even without moderator rights.
                        userId = uid
                        post {
                            uiState = uiState.copy(
                                loading = false,
                                noAccess = true,
                                items = emptyList(),
                                selected = null,
                            )
                        }
                        return@onSuccess
                    }
                    // A moderator may decide only with the approve permission or as an admin.
                    // Otherwise the queue is view-only.
                    val canDecide = access.canApprove || access.isAdmin
                    // Loads a single page of up to 100 pending_review items from offset 0. Items
                    // beyond that page are not loaded.
                    runCatching { CarpoolApi.fetchVerificationModerationQueue(session, uid, "pending_review", 100, 0) }
                        .onSuccess { page ->
                            userId = uid
                            post {
                                uiState = uiState.copy(
                                    loading = false,
                                    canApprove = canDecide,
                                    items = page.items,
                                    selected = null,
                                )
                            }
                            // Posted after the state update, so on the FIFO looper the list is
                            // shown first. loadDetail then runs on the main thread with userId
                            // already set.
                            page.items.firstOrNull()?.let { post { loadDetail(it.request.id) } }
                        }
                        .onFailure { error ->
                            post {
                                uiState = uiState.copy(
                                    loading = false,
                                    error = error.message ?: str(R.string.profile_network_error),
                                )
                            }
                        }
                }
                .onFailure { error ->
                    post {
                        uiState = uiState.copy(
                            loading = false,
                            error = error.message ?: str(R.string.profile_network_error),
                        )
                    }
                }
        }
    }

    fun loadDetail(requestId: Long) {
        // An id of zero or below, or a queue that was never loaded, is ignored.
        if (requestId <= 0L || userId <= 0L) return
        uiState = uiState.copy(loading = true, error = null)
        thread {
            // The session can be null here, because it is not checked the way loadQueue checks it.
            val session = authRepository.resolveWebSessionCookie()
            runCatching { CarpoolApi.fetchVerificationModerationDetail(session, userId, requestId) }
                .onSuccess { vm ->
                    post { uiState = uiState.copy(loading = false, selected = vm) }
                }
                .onFailure { error ->
                    post {
                        uiState = uiState.copy(
                            loading = false,
                            error = error.message ?: str(R.string.profile_network_error),
                        )
                    }
                }
        }
    }

    fun doNeedsFix() {
        // With no selected request, the action does nothing.
        val id = uiState.selected?.request?.id ?: return
        val comment = uiState.comment.trim()
        // Needs-fix requires a non-blank comment after trimming. A blank one only raises a toast
        // and sends no request.
        if (comment.isBlank()) {
            _events.trySend(str(R.string.carpool_moderation_comment_required))
            return
        }
        performDecision { CarpoolApi.moderationNeedsFix(it, userId, id, comment) }
    }

    fun doReject() {
        val id = uiState.selected?.request?.id ?: return
        val comment = uiState.comment.trim()
        if (comment.isBlank()) {
            _events.trySend(str(R.string.carpool_moderation_comment_required))
            return
        }
        performDecision { CarpoolApi.moderationReject(it, userId, id, comment, null) }
    }

    fun doApprove() {
        val id = uiState.selected?.request?.id ?: return
        val comment = uiState.comment.trim()
        // Approval accepts an empty comment: a blank one is sent as null. For example, "  "
        // becomes null.
        performDecision { CarpoolApi.moderationApprove(it, userId, id, comment.ifBlank { null }) }
    }

    /**
     * The call gets the session cookie. Its returned item is not used, because success triggers a
     * full queue reload instead.
     */
    private fun performDecision(call: (String?) -> CarpoolVerificationModerationItemDto) {
        if (uiState.loading) return
        uiState = uiState.copy(loading = true, error = null)
        thread {
            val session = authRepository.resolveWebSessionCookie()
            runCatching { call(session) }
                .onSuccess {
                    post {
                        _events.trySend(str(R.string.carpool_moderation_done))
                        // loading is cleared before loadQueue runs, because otherwise its guard
                        // would skip the reload.
                        uiState = uiState.copy(loading = false, comment = "")
                        loadQueue()
                    }
                }
                .onFailure { error ->
                    post {
                        uiState = uiState.copy(
                            loading = false,
                            error = error.message ?: str(R.string.profile_network_error),
                        )
                    }
                }
        }
    }

    private fun resolveAuthorizedUserId(): Long {
        // Runs on the worker thread, so a blocking profile refresh does not hold up the main
        // thread.
        val s = authRepository.refreshProfileWithRetry()
        if (s is AuthState.Authorized) {
            // An authorized state with a null profile id falls through to 0 and is treated as
            // unauthorized.
            s.profile.id?.let { return it }
        }
        return 0L
    }

    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    private fun post(action: () -> Unit) {
        mainHandler.post(action)
    }
}
