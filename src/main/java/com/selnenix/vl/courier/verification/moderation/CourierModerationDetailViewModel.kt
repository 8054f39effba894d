/*
 * Runs the moderation detail screen: it fetches one verification request once, keeps the
 * moderator's comment and sends a needs-fix, reject or approve decision. Network calls run on a
 * plain background thread, and their results are posted to the main looper, so uiState is written
 * only on the main thread. One-time outcomes such as toasts and the Done signal go through a
 * buffered channel exposed as a flow, while lasting status stays in uiState.
 */
package com.selnenix.vl.courier.verification.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierVerificationModerationItemDto
import com.selnenix.vl.R
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class CourierModerationDetailViewModel(
    application: Application,
    private val userId: Int,
    private val requestId: Int,
    canApprove: Boolean,
) : AndroidViewModel(application) {

    /**
     * Worker threads post their results here so Compose state changes happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Makes load call loadDetail at most once per view model instance.
     */
    private var hasLoaded = false

    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * Compose-observable state that starts with canApprove from the constructor and is replaced as
     * a whole through copy.
     */
    var uiState by mutableStateOf(CourierModerationDetailUiState(canApprove = canApprove))
        private set

    /**
     * Buffered so trySend can queue events while nothing is collecting; receiveAsFlow delivers
     * each event to only one collector.
     */
    private val _events = Channel<CourierModerationDetailEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    fun load() {
        if (hasLoaded) return
        hasLoaded = true
        loadDetail()
    }

    fun onCommentChange(v: String) {
        uiState = uiState.copy(comment = v)
    }

    fun doNeedsFix() {
        val item = uiState.item ?: return
        val comment = uiState.comment.trim()
        // Needs-fix requires a non-blank comment; a comment of only spaces shows a toast and sends
        // nothing.
        if (comment.isBlank()) {
            _events.trySend(CourierModerationDetailEvent.ShowToast(str(R.string.courier_moderation_comment_required)))
            return
        }
        performDecision { CourierMobileApi.moderationNeedsFix(userId, item.request!!.id, comment) }
    }

    fun doReject() {
        val item = uiState.item ?: return
        val comment = uiState.comment.trim()
        // Reject has the same rule as needs-fix: a blank comment only produces the
        // comment-required toast.
        if (comment.isBlank()) {
            _events.trySend(CourierModerationDetailEvent.ShowToast(str(R.string.courier_moderation_comment_required)))
            return
        }
        performDecision { CourierMobileApi.moderationReject(userId, item.request!!.id, comment, null) }
    }

    fun doApprove() {
        val item = uiState.item ?: return
        val comment = uiState.comment.trim()
        // Approval allows an empty comment and sends it as null instead of a blank string.
        performDecision {
            CourierMobileApi.moderationApprove(
                userId,
                item.request!!.id,
                comment.ifBlank { null },
            )
        }
    }

    private fun loadDetail() {
        // Non-positive ids, for example userId 0, mark the screen as needing authentication
        // without making any request.
        if (userId <= 0 || requestId <= 0) {
            uiState = uiState.copy(authRequired = true)
            return
        }
        uiState = uiState.copy(loading = true, error = null)
        thread {
            // runCatching turns a thrown network error into a Result, so the worker thread does
            // not throw and the main thread decides the outcome.
            val result = runCatching { CourierMobileApi.fetchVerificationModerationDetail(userId, requestId) }
            mainHandler.post {
                result.onSuccess { dto ->
                    uiState = uiState.copy(loading = false, item = dto)
                }.onFailure { e ->
                    uiState = uiState.copy(
                        loading = false,
                        error = CourierErrorUi.message(getApplication(), e),
                    )
                }
            }
        }
    }

    private fun performDecision(call: () -> com.selnenix.vl.CourierVerificationModerationItemDto) {
        // Ignores a new decision while a load or decision is in progress, which prevents duplicate
        // submissions.
        if (uiState.loading) return
        uiState = uiState.copy(loading = true, error = null)
        thread {
            val result = runCatching { call() }
            mainHandler.post {
                // On success, only events are sent and uiState is not changed here; the screen
                // reacts to Done.
                result.onSuccess {
                    _events.trySend(CourierModerationDetailEvent.ShowToast(str(R.string.courier_moderation_done)))
                    _events.trySend(CourierModerationDetailEvent.Done)
                }.onFailure { e ->
                    uiState = uiState.copy(
                        loading = false,
                        error = CourierErrorUi.message(getApplication(), e),
                    )
                }
            }
        }
    }

    /**
     * Passes the user, request and approval flag into the view model, because its constructor
     * needs more than the Application.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
        private val canApprove: Boolean,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because this factory builds the same view model whatever
            // modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            return CourierModerationDetailViewModel(application, userId, requestId, canApprove) as T
        }
    }
}
