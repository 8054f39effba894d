/*
 * Keeps the signed-in user's own community posts as paged Compose state. User id and timezone are
 * read once from the cached auth state, and without a positive id the state asks for login and
 * nothing is fetched. refresh and loadMore mark the state busy and pass an offset to loadPage.
 * loadPage fetches on a new thread, applies the result on the main looper, and tags it with the
 * pageRequestId current at the start.
 */
package com.selnenix.vl

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

class CommunityMyPostsComposeViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userId: Int
    private val timezone: String
    /**
     * Bumped by each refresh so loadPage can tell stale responses apart.
     */
    private var pageRequestId = 0

    var uiState by mutableStateOf(CommunityMyPostsUiState())
        private set

    init {
        val cachedAuth = authRepository.getCachedAuthState()
        if (cachedAuth is AuthState.Authorized) {
            // A null or non-positive id becomes 0, which blocks every load.
            userId = cachedAuth.profile.id?.toInt()?.takeIf { it > 0 } ?: 0
            timezone = cachedAuth.profile.serviceCityTimezone.trim().ifBlank { "Europe/Moscow" }
        } else {
            userId = 0
            timezone = "Europe/Moscow"
        }

        if (userId <= 0) {
            uiState = uiState.copy(needsLogin = true)
        } else {
            refresh()
        }
    }

    fun refresh() {
        // Only a running refresh blocks this. A refresh during loadMore goes ahead, and its new
        // pageRequestId makes the loadMore result be dropped.
        if (userId <= 0 || uiState.isLoading) return
        uiState = uiState.copy(isLoading = true, errorMessage = null, endReached = false)
        pageRequestId++
        loadPage(offset = 0, reset = true)
    }

    fun loadMore() {
        val state = uiState
        if (userId <= 0 || state.isLoading || state.isLoadingMore || state.endReached) return
        uiState = state.copy(isLoadingMore = true, errorMessage = null)
        // nextOffset comes from the snapshot taken before the copy, so after two full pages of 20
        // it is 40.
        loadPage(offset = state.nextOffset, reset = false)
    }

    // Fetches a page on a background thread and applies the result on the main thread.
    private fun loadPage(offset: Int, reset: Boolean) {
        val requestId = pageRequestId
        Thread {
            val result = runCatching { CommunityApi.fetchMyPosts(userId, PAGE_LIMIT, offset) }
            mainHandler.post {
                // Results of a request started before the latest refresh are dropped.
                if (requestId != pageRequestId) return@post
                result.onSuccess { page ->
                    val posts = page.items.map { it.toComposeMyPost(timezone) }
                    // Uses the offset the server echoed, e.g. offset 20 with 15 items gives 35,
                    // and with total 35 endReached turns true.
                    val nextOffset = page.offset + page.items.size
                    uiState = uiState.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        posts = if (reset) posts else uiState.posts + posts,
                        nextOffset = nextOffset,
                        total = page.total,
                        endReached = nextOffset >= page.total || page.items.isEmpty()
                    )
                }.onFailure {
                    // posts and nextOffset stay, so loadMore retries the same offset.
                    uiState = uiState.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = "Не удалось загрузить посты"
                    )
                }
            }
        }.start()
    }

    /**
     * Blank text and an empty date label get fallbacks, and a moderation comment that is blank or
     * the word null in any case becomes null.
     */
    private fun CommunityMyPostDto.toComposeMyPost(timezone: String): CommunityMyPostUi {
        // Blank or unknown statuses get the else label.
        val normalizedStatus = status.trim().lowercase()
        return CommunityMyPostUi(
            id = id,
            text = text.ifBlank { "Пост #$id" },
            imageUrls = imageUrls,
            displayMode = displayMode,
            status = normalizedStatus,
            statusLabel = when (normalizedStatus) {
                "approved" -> "Одобрен"
                "rejected" -> "Отклонен"
                else -> "На модерации"
            },
            moderationComment = moderationComment?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) },
            isAnonymous = isAnonymous,
            createdAtLabel = MainActivity.formatNewsDate(createdAt, timezone).ifBlank { "Недавно" }
        )
    }

    companion object {
        private const val PAGE_LIMIT = 20
    }
}
