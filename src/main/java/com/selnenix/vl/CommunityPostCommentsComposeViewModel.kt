/*
 * Holds the Compose state for a post's comment screen, with the user id and timezone fixed once
 * from the cached auth state at construction. The screen must call configure first, and only the
 * first call takes effect; it fills in the post fields and starts a fetch when both ids are
 * positive. refresh and sendComment each run their network call on a new thread and post the
 * result back through the main-looper handler, so those results are applied on the main thread.
 * The isLoading and isSending flags stop overlapping requests.
 */
package com.selnenix.vl

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

class CommunityPostCommentsComposeViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userId: Int
    private val timezone: String
    private var configured = false

    var uiState by mutableStateOf(CommunityCommentsUiState())
        private set

    init {
        when (val state = authRepository.getCachedAuthState()) {
            is AuthState.Authorized -> {
                // A null or non-positive profile id becomes 0, and 0 blocks loading and sending
                // everywhere below.
                userId = state.profile.id?.toInt()?.takeIf { it > 0.toInt() } ?: 0.toInt()
                // A blank timezone falls back to "Europe/Moscow"; it is used only to format
                // comment dates.
                timezone = state.profile.serviceCityTimezone.trim().takeIf { it.isNotBlank() } ?: "Europe/Moscow"
            }
            else -> {
                userId = 0.toInt()
                timezone = "Europe/Moscow"
            }
        }
    }

    fun configure(postId: Int, postText: String, postAuthor: String, focusCommentId: Int = 0) {
        // Later calls are ignored, so a second configure cannot reset the draft or start another
        // fetch.
        if (configured) return
        configured = true
        // The screen is read-only when either id is 0 or less; for example, a signed-out user
        // (userId 0) gets isReadOnly true and no fetch.
        uiState = uiState.copy(
            postId = postId,
            postText = postText,
            postAuthor = postAuthor.ifBlank { "Пост" },
            isReadOnly = !(userId > 0 && postId > 0),
            focusCommentId = focusCommentId,
        )
        if (userId > 0 && postId > 0) {
            refresh()
        }
    }

    /**
     * Resets focusCommentId to 0 so it is acted on once, and skips the state write when it is
     * already 0.
     */
    fun consumeFocus() {
        if (uiState.focusCommentId != 0) {
            uiState = uiState.copy(focusCommentId = 0)
        }
    }

    fun refresh() {
        val state = uiState
        val resolvedUserId = userId
        if (resolvedUserId <= 0 || state.postId <= 0 || state.isLoading) return
        // isLoading is set before the thread starts, so a second refresh in the meantime returns
        // at the guard.
        uiState = state.copy(isLoading = true, error = null)
        Thread {
            // Only one page is requested (limit 100, offset 0), and on success it replaces the
            // whole comment list.
            val result = runCatching { CommunityApi.fetchComments(resolvedUserId, state.postId, 100, 0) }
            mainHandler.post {
                // The result is merged into the current uiState rather than the captured copy, so
                // draft edits made during the request are kept.
                result
                    .onSuccess { response ->
                        uiState = uiState.copy(
                            isLoading = false,
                            comments = response.items.map { it.toComposeComment(timezone) },
                        )
                    }
                    .onFailure { error ->
                        uiState = uiState.copy(
                            isLoading = false,
                            error = describeComposeCommunityError(error, "Не удалось загрузить комментарии"),
                        )
                    }
            }
        }.start()
    }

    fun setDraft(value: TextFieldValue) {
        uiState = uiState.copy(draftField = value)
    }

    fun appendDraft(value: String) {
        uiState = uiState.copy(draftField = insertAtSelection(uiState.draftField, value))
    }

    fun sendComment(onSuccess: () -> Unit) {
        val resolvedUserId = userId
        val state = uiState
        val text = state.draftField.text.trim()
        // A whitespace-only draft is never sent, and the trimmed text is what the server receives.
        if (text.isBlank() || state.isSending || resolvedUserId <= 0 || state.postId <= 0) return
        uiState = state.copy(isSending = true, error = null)
        Thread {
            val result = runCatching { CommunityApi.createComment(resolvedUserId, state.postId, text) }
            mainHandler.post {
                result
                    .onSuccess { comment ->
                        uiState = uiState.copy(
                            draftField = TextFieldValue(""),
                            comments = uiState.comments + comment.toComposeComment(timezone),
                            isSending = false,
                        )
                        // The caller's callback runs only after the draft is cleared and the list
                        // is updated.
                        onSuccess()
                    }
                    .onFailure { error ->
                        uiState = uiState.copy(
                            isSending = false,
                            error = describeComposeCommunityError(error, "Не удалось отправить комментарий"),
                        )
                    }
            }
        }.start()
    }

    /**
     * A blank avatar URL becomes null, and an empty formatted date becomes "Недавно".
     */
    private fun CommunityCommentDto.toComposeComment(timezone: String): CommunityCommentUi {
        return CommunityCommentUi(
            id = id,
            text = text,
            author = author.toCompactChatName(isMine),
            avatarUrl = author.avatarUrl?.trim()?.takeIf { it.isNotBlank() },
            isMine = isMine,
            createdAtLabel = MainActivity.formatNewsDate(createdAt, timezone).ifBlank { "Недавно" },
            isEdited = isEdited,
        )
    }
}
