/*
 * Drives a community feed screen by keeping one Compose-observed uiState that is only reassigned
 * on the main thread, while CommunityApi calls run on plain background threads and post their
 * results back through mainHandler. The user id and timezone are read once from the cached auth
 * state; a missing id marks the screen as needing login and makes every loader return early.
 * refresh reloads from offset zero and also rechecks the channel invite, loadMore appends pages,
 * and setPendingOpenPost can fetch one post and keep it first across reloads. Likes are shown
 * optimistically, then reconciled with the server or rolled back, and invite dismissals,
 * first-show times and daily impressions persist in private preferences keyed by channel id.
 */
package com.selnenix.vl

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CommunityComposeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Owned by this view model and force-released in onCleared.
     */
    internal val playback = CommunityPlayback(application)

    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the per-channel keys dismissed_at_, shown_at_ and impression_ used by the invite logic
     * below.
     */
    private val invitePrefs = application.getSharedPreferences("community_channel_invite", Context.MODE_PRIVATE)

    var uiState by mutableStateOf(CommunityComposeUiState())
        private set

    /**
     * Zero means no usable login, and every public loader checks it before doing work.
     */
    internal val userId: Int
    private val timezone: String
    /**
     * Post fetched by setPendingOpenPost, placed first on every reset page load until refresh
     * clears it.
     */
    private var pushedPost: CommunityComposePost? = null

    init {
        val cached = authRepository.getCachedAuthState()
        if (cached is AuthState.Authorized) {
            // A missing, zero or negative profile id becomes 0, which routes init to the login
            // branch.
            userId = cached.profile.id?.toInt()?.takeIf { it > 0 } ?: 0
            timezone = cached.profile.serviceCityTimezone.trim().ifBlank { "Europe/Moscow" }
        } else {
            userId = 0
            timezone = "Europe/Moscow"
        }
        // With no user, refresh is never called, so loading is switched off here directly.
        if (userId <= 0) {
            uiState = uiState.copy(isLoading = false, needsLogin = true)
        } else {
            refresh()
        }
    }

    override fun onCleared() {
        playback.release(clear = true)
    }

    fun refresh() {
        // A refresh that arrives while a reset load is running is dropped rather than queued.
        if (userId <= 0 || uiState.isLoading) return
        // While an open request is still pending, the pushed post is kept so the reset merge puts
        // it back on top.
        if (uiState.pendingOpenPostId == 0) {
            pushedPost = null
        }
        // showingCachedPosts is true only when earlier posts stay visible during the reload.
        uiState = uiState.copy(
            isLoading = true,
            errorMessage = null,
            endReached = false,
            showingCachedPosts = uiState.posts.isNotEmpty(),
        )
        loadPage(offset = 0, reset = true)
    }

    fun loadMore() {
        val st = uiState
        // Ignored during a reset load, during another page load, or after the end of the feed.
        if (userId <= 0 || st.isLoading || st.isLoadingMore || st.endReached) return
        uiState = st.copy(isLoadingMore = true, errorMessage = null)
        loadPage(offset = st.nextOffset, reset = false)
    }

    /**
     * Records the post for the UI to open and, if it is not already loaded, fetches a single feed
     * item around that id on a new thread.
     */
    fun setPendingOpenPost(postId: Int) {
        if (postId <= 0 || userId <= 0) return
        uiState = uiState.copy(pendingOpenPostId = postId)
        val exists = uiState.posts.any { it.id == postId }
        if (exists) return
        Thread {
            val dto = runCatching {
                CommunityApi.fetchFeed(userId = userId, limit = 1, aroundPostId = postId)
            }.getOrNull()?.items?.firstOrNull { it.id == postId }
            val pushed = dto?.let { toUiPost(it, timezone) }
            mainHandler.post {
                // The result is dropped if the fetch failed or if the pending id has since changed
                // or been consumed.
                if (uiState.pendingOpenPostId != postId || pushed == null) {
                    return@post
                }
                // Stored even when the post is already listed, so a later refresh still places it
                // first.
                pushedPost = pushed
                if (uiState.posts.any { it.id == pushed.id }) return@post
                uiState = uiState.copy(posts = listOf(pushed) + uiState.posts)
            }
        }.start()
    }

    /**
     * Resetting to 0 also lets the next refresh clear pushedPost.
     */
    fun consumePendingOpenPost() {
        if (uiState.pendingOpenPostId != 0) {
            uiState = uiState.copy(pendingOpenPostId = 0)
        }
    }

    /**
     * The stored time is compared with hideForMillis in loadChannelInvite, so the invite stays
     * hidden for that period.
     */
    fun dismissChannelInvite() {
        val invite = uiState.channelInvite ?: return
        invitePrefs.edit()
            .putLong("dismissed_at_${invite.channelId}", System.currentTimeMillis())
            .apply()
        uiState = uiState.copy(channelInvite = null)
    }

    /**
     * Called from loadPage on its worker thread, so the network and preference reads block that
     * thread, and every outcome is posted to the main thread.
     */
    private fun loadChannelInvite() {
        if (userId <= 0) return
        val invite = runCatching { CommunityApi.fetchChannelInvite(userId) }.getOrNull()
        if (invite == null) {
            mainHandler.post { uiState = uiState.copy(channelInvite = null) }
            return
        }

        val dismissedAt = invitePrefs.getLong("dismissed_at_${invite.channelId}", 0L)
        // For example, an invite dismissed one hour ago with hideForMillis of one day stays
        // hidden.
        if (dismissedAt > 0L && System.currentTimeMillis() - dismissedAt < invite.hideForMillis) {
            mainHandler.post { uiState = uiState.copy(channelInvite = null) }
            return
        }

        val firstShownAt = invitePrefs.getLong("shown_at_${invite.channelId}", 0L)
        // openDays is clamped to 0..365 and converted to milliseconds, so 7 gives 604800000; a
        // value of 0 turns this check off.
        val openWindow = invite.openDays.coerceIn(0, 365) * 24L * 60L * 60L * 1000L
        // While less than openWindow has passed since the recorded show time, the invite is
        // hidden.
        if (
            firstShownAt > 0L &&
            openWindow > 0L &&
            System.currentTimeMillis() - firstShownAt < openWindow
        ) {
            mainHandler.post { uiState = uiState.copy(channelInvite = null) }
            return
        }
        // The show time is rewritten each time the invite passes the checks above.
        invitePrefs.edit()
            .putLong("shown_at_${invite.channelId}", System.currentTimeMillis())
            .apply()
        // A local year-month-day key makes the impression flag and idempotency key change once per
        // day.
        val dateKey = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val impressionKey = "impression_${invite.channelId}_$dateKey"
        if (!invitePrefs.getBoolean(impressionKey, false)) {
            // The flag is set before the request, and runCatching swallows any failure, so at most
            // one attempt is made per channel per day on this device.
            invitePrefs.edit().putBoolean(impressionKey, true).apply()
            runCatching {
                CommunityApi.trackChannelInviteEvent(
                    userId = userId,
                    channelId = invite.channelId,
                    kind = "impression",
                    eventKey = "ci:imp:${invite.channelId}:$dateKey",
                )
            }
        }
        mainHandler.post { uiState = uiState.copy(channelInvite = invite) }
    }

    /**
     * Unknown posts and posts that already have a like request in flight are ignored.
     */
    fun toggleLike(postId: Int) {
        val state = uiState
        val current = state.posts.firstOrNull { it.id == postId } ?: return
        if (state.pendingLikeIds.contains(postId)) return
        val optimisticLiked = !current.isLiked
        // The count is clamped, so unliking a post that shows 0 likes stays at 0.
        val optimisticCount = (current.likesCount + if (!current.isLiked) 1 else -1).coerceAtLeast(0)
        uiState = state.copy(
            posts = state.posts.map { post ->
                if (post.id == postId) {
                    post.copy(isLiked = optimisticLiked, likesCount = optimisticCount)
                } else {
                    post
                }
            },
            errorMessage = null,
            pendingLikeIds = state.pendingLikeIds + postId,
        )

        Thread {
            val latest = runCatching {
                // The pre-toggle snapshot picks the request, so a liked post is unliked.
                if (current.isLiked) {
                    CommunityApi.unlikePost(userId, postId)
                } else {
                    CommunityApi.likePost(userId, postId)
                }
            }.getOrNull()

            mainHandler.post {
                if (latest == null) {
                    uiState = uiState.copy(
                        posts = uiState.posts.map { post ->
                            if (post.id == postId) {
                                // On failure the whole pre-toggle snapshot of the post is
                                // restored.
                                current
                            } else {
                                post
                            }
                        },
                        pendingLikeIds = uiState.pendingLikeIds - postId,
                        errorMessage = "Не удалось обновить лайк",
                    )
                    return@post
                }

                // Server values replace the optimistic ones, and the id leaves pendingLikeIds so
                // the post can be toggled again.
                uiState = uiState.copy(
                    posts = uiState.posts.map { post ->
                        if (post.id == postId) {
                            post.copy(
                                isLiked = latest.liked,
                                likesCount = latest.likesCount.coerceAtLeast(0),
                            )
                        } else {
                            post
                        }
                    },
                    pendingLikeIds = uiState.pendingLikeIds - postId,
                )
            }
        }.start()
    }

    /**
     * Runs one fetch on a new thread; reset replaces the list, otherwise the page is appended.
     */
    private fun loadPage(offset: Int, reset: Boolean) {
        Thread {
            val response = runCatching {
                CommunityApi.fetchFeed(
                    userId = userId,
                    limit = PAGE_LIMIT,
                    offset = offset,
                )
            }.getOrNull()
            if (response == null) {
                mainHandler.post {
                    uiState = uiState.copy(
                        isLoading = false,
                        showingCachedPosts = false,
                        isLoadingMore = false,
                        errorMessage = "Не удалось загрузить ленту",
                    )
                }
                return@Thread
            }

            val pagePosts = response.items.map { dto -> toUiPost(dto, timezone) }
            // Derived from the server's offset, so an offset of 20 with 20 items gives 40.
            val nextOffset = response.offset + response.items.size
            if (reset) {
                // The invite is refreshed only on reset loads, before the page is posted.
                loadChannelInvite()
            }
            mainHandler.post {
                val mergedPosts = if (reset) {
                    // distinctBy keeps the first occurrence, so the pushed copy wins over the same
                    // post in the page.
                    listOfNotNull(pushedPost) + pagePosts
                } else {
                    uiState.posts + pagePosts
                }.distinctBy { it.id }
                // endReached is true once the next offset reaches the total or a page comes back
                // empty, so a total of 45 with offset 40 and 5 items ends paging.
                uiState = uiState.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    posts = mergedPosts,
                    totalCount = response.total,
                    nextOffset = nextOffset,
                    endReached = nextOffset >= response.total || response.items.isEmpty(),
                    errorMessage = null,
                    showingCachedPosts = false,
                )
            }
        }.start()
    }

    /**
     * Builds the UI model with placeholder text for a blank city, post text and date, and clamps
     * all counts at zero.
     */
    private fun toUiPost(dto: CommunityFeedPostDto, timezone: String): CommunityComposePost {
        // The author is hidden when the post is flagged anonymous or the display name matches an
        // anonymous pattern.
        val hideAuthor = dto.isAnonymous || isLegacyAnonymousAuthorName(dto.author.displayName)
        return CommunityComposePost(
            id = dto.id,
            cityName = dto.cityName.ifBlank { "Город" },
            isOfficial = dto.isOfficial,
            officialTitle = dto.officialTitle,
            officialCategory = dto.officialCategory,
            commentsEnabled = dto.commentsEnabled,
            isPinned = dto.isPinned,
            text = dto.text.ifBlank { "Пост #${dto.id}" },
            imageUrls = dto.imageUrls,
            video = dto.video,
            displayMode = dto.displayMode,
            authorName = if (hideAuthor) {
                "Скрыто"
            } else {
                // A non-blank trimmed first name is used first, then the display name, then a
                // generic placeholder.
                dto.author.firstName?.trim().orEmpty().ifBlank { dto.author.displayName.ifBlank { "Пользователь" } }
            },
            avatarUrl = if (hideAuthor) null else dto.author.avatarUrl,
            dateText = CommunityPresentation.humanDate(dto.createdAt, timezone).ifBlank { "Недавно" },
            likesCount = dto.likesCount.coerceAtLeast(0),
            commentsCount = dto.commentsCount.coerceAtLeast(0),
            viewsCount = dto.viewsCount.coerceAtLeast(0),
            viewsText = if (dto.viewsHidden) null else dto.viewsFormatted ?: dto.viewsCount.coerceAtLeast(0).toString(),
            popularityBadge = dto.popularityBadge,
            actionType = dto.actionType,
            actionTarget = dto.actionTarget,
            shareUrl = dto.shareUrl,
            isPromoted = dto.isPromoted,
            isLiked = dto.isLiked,
            isAnonymous = hideAuthor,
            advertiserName = dto.advertiserName,
            advertiserInfo = dto.advertiserInfo,
            adErid = dto.adErid,
            readersText = if (dto.showReaders) {
                // The formatted reader count is used first, otherwise the raw count clamped at
                // zero.
                dto.readersFormatted ?: dto.uniqueReaders.coerceAtLeast(0).toString()
            } else {
                null
            },
        )
    }

    /**
     * True for a blank name, the literal text null, or either of the prefixes shown, compared
     * without case.
     */
    private fun isLegacyAnonymousAuthorName(value: String?): Boolean {
        val clean = value?.trim().orEmpty()
        return clean.isBlank() ||
            clean.equals("null", ignoreCase = true) ||
            clean.startsWith("Аноним #", ignoreCase = true) ||
            clean.startsWith("\u0420 \u0421\u2019\u0420 \u0420\u2026\u0420 \u0421\u2022\u0420 \u0420\u2026\u0420 \u0421\u2018\u0420 \u0421 #", ignoreCase = true)
    }

    companion object {
        /**
         * Number of posts requested per feed page.
         */
        private const val PAGE_LIMIT = 20
    }
}
