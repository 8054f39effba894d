/*
 * Connects the app's community screens to one JSON HTTP service. The data classes hold parsed
 * results. The CommunityApi object builds each request URL with user_id plus a matching x-user-id
 * header, sends it through requestJson or requestMultipart, and reads the reply with lenient opt*
 * lookups, so missing fields fall back to defaults instead of failing. All calls share two
 * volatile fields: the credentials stored by setAuthCredentials and the user of the last feed
 * load. Every network call blocks its thread and throws CommunityApiHttpException on a non-2xx
 * status, so callers must run them off the main thread.
 */
package com.selnenix.vl

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returned by both createPost and createOfficialPost; createOfficialPost always leaves createdAt
 * null and fills displayMode itself rather than from the server.
 */
data class CommunityCreatePostResultDto(
    val id: Int,
    val status: String,
    val displayMode: String,
    val createdAt: String?,
)

/**
 * One of the caller's own posts, with its moderation state; imageUrl is always the first entry of
 * imageUrls, or null when that list is empty.
 */
data class CommunityMyPostDto(
    val id: Int,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val status: String,
    val moderationComment: String?,
    val createdAt: String?,
)

/**
 * total, limit and offset come from the server when present, otherwise from the parsed item count
 * and the clamped request values.
 */
data class CommunityMyPostsPageDto(
    val items: List<CommunityMyPostDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)

/**
 * id is null when the author JSON lacks "id" or holds an explicit null; displayName is an empty
 * string in feed and comment parsing when absent, while fetchModerationPosts builds a fallback
 * name.
 */
data class CommunityAuthorDto(
    val id: Int?,
    val firstName: String?,
    val displayName: String,
    val avatarUrl: String?,
)

/**
 * Flattened from one feed item plus its optional nested "public_stats", "advertising" and "video"
 * objects; when a nested object is missing, the fields taken from it are null, false or 0.
 */
data class CommunityFeedPostDto(
    val id: Int,
    val cityId: Int,
    val cityName: String,
    val isOfficial: Boolean,
    val officialTitle: String?,
    val officialCategory: String?,
    val commentsEnabled: Boolean,
    val isPinned: Boolean,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val createdAt: String?,
    val author: CommunityAuthorDto,
    val likesCount: Int,
    val commentsCount: Int,
    val viewsCount: Int,
    val isLiked: Boolean,
    val actionType: String,
    val actionTarget: String?,
    val isPromoted: Boolean,
    val isRecommended: Boolean,
    val viewsHidden: Boolean,
    val viewsFormatted: String?,
    val readersFormatted: String?,
    val showReaders: Boolean,
    val uniqueReaders: Int,
    val popularityBadge: String?,
    val shareUrl: String?,
    val advertiserName: String?,
    val advertiserInfo: String?,
    val adErid: String?,
    val video: CommunityVideoDto?,
)

/**
 * Same paging fallbacks as CommunityMyPostsPageDto, filled by fetchFeed.
 */
data class CommunityFeedPageDto(
    val items: List<CommunityFeedPostDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)

/**
 * liked defaults differ by call: true after likePost and false after unlikePost when the server
 * omits it; ok is false unless the server says otherwise.
 */
data class CommunityLikeResultDto(
    val ok: Boolean,
    val postId: Int,
    val liked: Boolean,
    val likesCount: Int,
)

/**
 * Built only by parseComment, for both list items and the single comment returned by create and
 * update.
 */
data class CommunityCommentDto(
    val id: Int,
    val text: String,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val isMine: Boolean,
    val canEdit: Boolean,
    val editExpiresAt: String?,
    val isEdited: Boolean,
    val author: CommunityAuthorDto,
)

/**
 * Filled by parseCommentsPage; limit and offset fall back to the clamped values fetchComments
 * sent.
 */
data class CommunityCommentsPageDto(
    val items: List<CommunityCommentDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)

/**
 * A queued view for trackPostViews; when sent, eventKey is cut to 80 characters and source is
 * trimmed, lowercased, cut to 32 characters, and replaced by "feed" when blank.
 */
data class CommunityViewEvent(
    val postId: Int,
    val eventKey: String,
    val source: String = "android",
)

/**
 * Created only by fetchChannelInvite after it has checked the channel id, title and public URL, so
 * channelId is positive and title is not blank here.
 */
data class CommunityChannelInviteDto(
    val channelId: Int,
    val channelTitle: String?,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val buttonText: String,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val layout: String,
    val showSubscribers: Boolean,
    val subscribersLabel: String?,
    val publicUrl: String,
    val dismissDays: Int,
    val openDays: Int,
    val platform: String,
) {
    // Delegates to CommunityPresentation with dismissDays, which fetchChannelInvite has already
    // clamped to 0..365.
    val hideForMillis: Long
        get() = CommunityPresentation.inviteDismissWindowMillis(dismissDays)

    // True only when the layout is one CommunityPresentation says shows a banner and a non-blank
    // bannerUrl is present; either condition alone is not enough.
    val hasBanner: Boolean
        get() = CommunityPresentation.inviteShowsBanner(layout) && !bannerUrl.isNullOrBlank()
}

/**
 * Every flag is false when the server omits it, so a partial reply grants nothing.
 */
data class CommunityModeratorAccessDto(
    val userId: Int,
    val isModerator: Boolean,
    val canApprove: Boolean,
    val canPublishOfficial: Boolean,
    val canPinOfficial: Boolean,
    val canSendOfficialPush: Boolean,
    val isAdmin: Boolean,
) {
    /**
     * Any one flag is enough: a user with only canSendOfficialPush set still counts as able to
     * moderate.
     */
    val canModerateAny: Boolean
        get() = isModerator || canApprove || isAdmin || canPublishOfficial || canPinOfficial || canSendOfficialPush
}

/**
 * Like CommunityMyPostDto but with city and author, as listed for moderators by
 * fetchModerationPosts.
 */
data class CommunityModerationPostDto(
    val id: Int,
    val cityId: Int,
    val cityName: String,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val status: String,
    val moderationComment: String?,
    val createdAt: String?,
    val author: CommunityAuthorDto,
)

/**
 * Same paging fallbacks as the other page classes, filled by fetchModerationPosts.
 */
data class CommunityModerationPageDto(
    val items: List<CommunityModerationPostDto>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)

/**
 * Each public method issues at most one request; the only state kept between calls is the three
 * volatile fields below.
 */
object CommunityApi {
    /**
     * Every endpoint path in this object is appended to this base.
     */
    private const val BASE_URL = "https://community.example/api/mobile/community"
    /**
     * This name and value mark every request from both request helpers as coming from the mobile
     * app.
     */
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    /**
     * The values for these two version headers are set directly in requestJson and
     * requestMultipart.
     */
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    /**
     * When set, it is sent as a Bearer Authorization header; volatile so a value stored on one
     * thread is seen by request threads.
     */
    @Volatile
    private var authAccessToken: String? = null

    /**
     * When set, it is sent verbatim as the Cookie header on every request.
     */
    @Volatile
    private var authSessionCookie: String? = null

    /** The user of the last feed load, the key of the video analytics session. */
    @Volatile
    private var sessionUserId = 0

    /**
     * Both values are replaced on each call, so passing null, "" or whitespace for one clears it;
     * the rest is trimmed before storing.
     */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        authAccessToken = accessToken?.trim()?.takeIf { it.isNotBlank() }
        authSessionCookie = sessionCookie?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Uploads one image as multipart form data and returns the URL the server assigned, which
     * callers can then pass to createPost in imageUrls.
     */
    fun uploadPostImage(userId: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        // As in every method here, a user id of 0 or below becomes 1; for example, -5 is sent as
        // user_id=1. The id goes in the query, a form field and the x-user-id header.
        val resolvedUserId = userId.coerceAtLeast(1)
        val url = "$BASE_URL/posts/upload-image?user_id=$resolvedUserId"
        val response = requestMultipart(
            url = url,
            fileFieldName = "image",
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            formFields = mapOf("user_id" to resolvedUserId.toString()),
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        // A missing or blank "url" throws, so a successful return is never an empty string.
        val imageUrl = response.optString("url", "")
        if (imageUrl.isBlank()) throw IllegalStateException("Server did not return image URL")
        return imageUrl
    }

    /**
     * Submits a user post; the returned status comes from the server and defaults to "pending".
     */
    fun createPost(
        userId: Int,
        text: String,
        imageUrls: List<String>,
        isAnonymous: Boolean,
    ): CommunityCreatePostResultDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        // URLs are trimmed, blanks dropped, duplicates removed keeping the first occurrence, and
        // the list capped at 5; for example [" a ", "a", "", "b"] becomes ["a", "b"].
        val normalizedUrls = imageUrls
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .distinct()
            .take(5)
        val url = "$BASE_URL/posts?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("user_id", resolvedUserId)
            put("text", text)
            // Image keys are sent only with at least one URL; image_url repeats the first entry of
            // image_urls.
            if (normalizedUrls.isNotEmpty()) {
                put("image_urls", JSONArray(normalizedUrls))
                put("image_url", normalizedUrls.first())
            }
            put("is_anonymous", isAnonymous)
        }
        val response = requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        // Missing fields fall back to id 0, status "pending" and display mode "photo"; a blank
        // created_at becomes null.
        return CommunityCreatePostResultDto(
            id = response.optInt("id", 0),
            status = response.optString("status", "pending"),
            displayMode = response.optString("display_mode", "photo"),
            createdAt = response.optString("created_at", "").ifBlank { null },
        )
    }

    /**
     * Publishes an official post with the same URL normalization as createPost; title, text and
     * category are trimmed, and image_urls is sent even when empty.
     */
    fun createOfficialPost(
        userId: Int,
        title: String,
        text: String,
        category: String,
        imageUrls: List<String>,
        commentsEnabled: Boolean,
        isPinned: Boolean,
        sendPush: Boolean,
        expiresAt: String?,
        pinnedUntil: String?
    ): CommunityCreatePostResultDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val normalizedUrls = imageUrls
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .distinct()
            .take(5)
        val url = "$BASE_URL/posts/official?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("title", title.trim())
            put("text", text.trim())
            put("category", category.trim())
            put("image_urls", JSONArray(normalizedUrls))
            put("comments_enabled", commentsEnabled)
            put("is_pinned", isPinned)
            put("send_push", sendPush)
            // expires_at is sent only when non-blank after trimming; pinned_until is sent only
            // when isPinned is true, so it is dropped for an unpinned post.
            expiresAt?.trim()?.takeIf(String::isNotBlank)?.let { put("expires_at", it) }
            if (isPinned) pinnedUntil?.trim()?.takeIf(String::isNotBlank)?.let { put("pinned_until", it) }
        }
        val response = requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString())
        )
        // The reply carries an "items" array and only its first object is read; with no array, the
        // empty fallback yields id 0 and status "approved".
        val item = response.optJSONArray("items")?.optJSONObject(0) ?: JSONObject()
        return CommunityCreatePostResultDto(
            id = item.optInt("id", 0),
            status = item.optString("status", "approved"),
            displayMode = if (normalizedUrls.isNotEmpty()) "photo" else "placeholder_standard",
            createdAt = null,
        )
    }

    /**
     * Lists the caller's own posts; limit is clamped to 1..100 and offset to at least 0, so limit
     * 500 and offset -3 are sent as 100 and 0.
     */
    fun fetchMyPosts(userId: Int, limit: Int = 20, offset: Int = 0): CommunityMyPostsPageDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val url = "$BASE_URL/posts/my?user_id=$resolvedUserId&limit=$safeLimit&offset=$safeOffset"
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )

        // A missing "items" array yields an empty page; non-object entries are skipped, so the
        // list can be shorter than the array.
        val itemsArray = response.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CommunityMyPostDto>(itemsArray.length())
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            val imageUrls = parseImageUrls(item)
            // Images come from parseImageUrls; a blank moderation_comment or created_at becomes
            // null, and a missing status becomes an empty string.
            items.add(
                CommunityMyPostDto(
                    id = item.optInt("id", 0),
                    text = item.optString("text", ""),
                    imageUrl = imageUrls.firstOrNull(),
                    imageUrls = imageUrls,
                    displayMode = item.optString("display_mode", "photo"),
                    isAnonymous = item.optBoolean("is_anonymous", false),
                    status = item.optString("status", ""),
                    moderationComment = item.optString("moderation_comment", "").ifBlank { null },
                    createdAt = item.optString("created_at", "").ifBlank { null },
                )
            )
        }

        // Without a "total" field, the count of parsed items is used.
        return CommunityMyPostsPageDto(
            items = items,
            total = response.optInt("total", items.size),
            limit = response.optInt("limit", safeLimit),
            offset = response.optInt("offset", safeOffset),
        )
    }

    /**
     * Loads one feed page and records the resolved user as the video analytics session before the
     * request, so the session switches even if the request then fails.
     */
    fun fetchFeed(userId: Int, cityId: Int? = null, city: String? = null, limit: Int = 20, offset: Int = 0, aroundPostId: Int? = null): CommunityFeedPageDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        sessionUserId = resolvedUserId
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        // city_id is added only when positive; null and 0 both omit it.
        val cityIdQuery = (cityId ?: 0).takeIf { it > 0 }?.let { "&city_id=$it" }.orEmpty()
        // The city name is trimmed and form-encoded, so "New York" is sent as city=New+York; a
        // blank name is omitted. Both city_id and city can be sent together.
        val cityQParam = city?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { "&city=${encodeUriComponent(it)}" }.orEmpty()

        // A positive aroundPostId asks for the page that starts at that post (a post opened from a push).
        val aroundQuery = aroundPostId?.takeIf { it > 0 }?.let { "&around_post_id=$it" }.orEmpty()
        // aroundPostId is appended after the paging and city parameters, alongside limit and
        // offset.
        val url = "$BASE_URL/feed?user_id=$resolvedUserId&limit=$safeLimit&offset=$safeOffset" + cityIdQuery + cityQParam + aroundQuery
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )

        val itemsArray = response.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CommunityFeedPostDto>(itemsArray.length())
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            // A missing author object becomes an empty one, giving a null id, empty displayName
            // and null name fields.
            val authorJson = item.optJSONObject("author") ?: JSONObject()
            // imageUrl below is always the first entry of this merged list.
            val imageUrls = parseImageUrls(item)
            // When "public_stats" is absent, the view and reader fields are null, showReaders is
            // false and uniqueReaders is 0.
            val publicStats = item.optJSONObject("public_stats")
            // When "advertising" is present, advertiser fields are read only from it, and a key
            // missing there is not looked up at top level; only with no "advertising" object does
            // parsing use top-level advertiser_name, advertiser_info and ad_erid.
            val advertisingJson = item.optJSONObject("advertising")
            // cityName tries city_name, then city, then ""; isOfficial uses is_official when
            // present, otherwise whether source_type equals "official". commentsEnabled and
            // viewsHidden default to true, and a blank action_type becomes "none". shareUrl passes
            // through CommunityPresentation.safeShareUrl, and video through parseVideo, which can
            // return null.
            items.add(
                CommunityFeedPostDto(
                    id = item.optInt("id", 0),
                    cityId = item.optInt("city_id", 0),
                    cityName = item.optString("city_name", item.optString("city", "")),
                    isOfficial = item.optBoolean("is_official", item.optString("source_type") == "official"),
                    officialTitle = item.optString("official_title", "").ifBlank { null },
                    officialCategory = item.optString("official_category", "").ifBlank { null },
                    advertiserName = (advertisingJson?.optString("advertiser_name", "") ?: item.optString("advertiser_name", "")).ifBlank { null },
                    advertiserInfo = (advertisingJson?.optString("advertiser_info", "") ?: item.optString("advertiser_info", "")).ifBlank { null },
                    adErid = (advertisingJson?.optString("erid", "") ?: item.optString("ad_erid", "")).ifBlank { null },
                    commentsEnabled = item.optBoolean("comments_enabled", true),
                    isPinned = item.optBoolean("is_pinned", false),
                    text = item.optString("text", ""),
                    imageUrl = imageUrls.firstOrNull(),
                    imageUrls = imageUrls,
                    displayMode = item.optString("display_mode", "photo"),
                    isAnonymous = item.optBoolean("is_anonymous", false),
                    createdAt = item.optString("created_at", "").ifBlank { null },
                    author = CommunityAuthorDto(
                        id = if (authorJson.has("id") && !authorJson.isNull("id")) authorJson.optInt("id") else null,
                        firstName = authorJson.optString("first_name", "").ifBlank { null },
                        displayName = authorJson.optString("display_name", ""),
                        avatarUrl = authorJson.optString("avatar_url", "").ifBlank { null },
                    ),
                    likesCount = item.optInt("likes_count", 0),
                    commentsCount = item.optInt("comments_count", 0),
                    viewsCount = item.optInt("views_count", 0),
                    isLiked = item.optBoolean("is_liked", false),
                    actionType = item.optString("action_type", "none").ifBlank { "none" },
                    actionTarget = item.optString("action_target", "").ifBlank { null },
                    isPromoted = item.optBoolean("is_promoted", false),
                    isRecommended = item.optBoolean("is_recommended", false),
                    viewsHidden = item.optBoolean("views_hidden", true),
                    viewsFormatted = publicStats?.optString("views_formatted", "")?.ifBlank { null },
                    readersFormatted = publicStats?.optString("readers_formatted", "")?.ifBlank { null },
                    showReaders = publicStats?.optBoolean("show_readers", false) ?: false,
                    uniqueReaders = publicStats?.optInt("unique_readers", 0) ?: 0,
                    popularityBadge = publicStats?.optString("badge", "")?.ifBlank { null },
                    shareUrl = CommunityPresentation.safeShareUrl(item.optString("share_url", "")),
                    video = item.optJSONObject("video")?.let(::parseVideo),
                )
            )
        }

        // Paging fallbacks are the parsed item count and the clamped request values.
        return CommunityFeedPageDto(
            items = items,
            total = response.optInt("total", items.size),
            limit = response.optInt("limit", safeLimit),
            offset = response.optInt("offset", safeOffset),
        )
    }

    /**
     * Likes a post with POST; the reply gives the new like count, which defaults to 0 when absent.
     */
    fun likePost(userId: Int, postId: Int): CommunityLikeResultDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        // Post ids below 1 are sent as 1, like user ids.
        val resolvedPostId = postId.coerceAtLeast(1)
        val url = "$BASE_URL/posts/$resolvedPostId/likes?user_id=$resolvedUserId"
        val body = JSONObject().apply { put("user_id", resolvedUserId) }
        val response = requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        // postId falls back to the requested id when the reply omits it.
        return CommunityLikeResultDto(
            ok = response.optBoolean("ok", false),
            postId = response.optInt("post_id", resolvedPostId),
            liked = response.optBoolean("liked", true),
            likesCount = response.optInt("likes_count", 0),
        )
    }

    /**
     * Removes the like with DELETE on the same path as likePost, with no body.
     */
    fun unlikePost(userId: Int, postId: Int): CommunityLikeResultDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val url = "$BASE_URL/posts/$resolvedPostId/likes?user_id=$resolvedUserId"
        val response = requestJson(
            method = "DELETE",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return CommunityLikeResultDto(
            ok = response.optBoolean("ok", false),
            postId = response.optInt("post_id", resolvedPostId),
            liked = response.optBoolean("liked", false),
            likesCount = response.optInt("likes_count", 0),
        )
    }

    /**
     * Fetches one page of comments with the same clamping as the other list calls; parsing is
     * shared with parseCommentsPage.
     */
    fun fetchComments(userId: Int, postId: Int, limit: Int = 20, offset: Int = 0): CommunityCommentsPageDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val url = "$BASE_URL/posts/$resolvedPostId/comments?user_id=$resolvedUserId&limit=$safeLimit&offset=$safeOffset"
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return parseCommentsPage(response, safeLimit, safeOffset)
    }

    /**
     * The text is sent exactly as given, untrimmed; the reply is parsed as one comment object.
     */
    fun createComment(userId: Int, postId: Int, text: String): CommunityCommentDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val url = "$BASE_URL/posts/$resolvedPostId/comments?user_id=$resolvedUserId"
        val body = JSONObject().apply { put("text", text) }
        val response = requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return parseComment(response)
    }

    /**
     * Edits a comment with PATCH on the comment's own path, not under its post; the updated
     * comment is parsed from the reply.
     */
    fun updateComment(userId: Int, commentId: Int, text: String): CommunityCommentDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedCommentId = commentId.coerceAtLeast(1)
        val url = "$BASE_URL/comments/$resolvedCommentId?user_id=$resolvedUserId"
        val body = JSONObject().apply { put("text", text) }
        val response = requestJson(
            method = "PATCH",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return parseComment(response)
    }

    /**
     * Reports a push notification event; the reply is ignored, but a non-2xx status still throws.
     */
    fun trackPushEvent(
        userId: Int,
        eventType: String,
        pushType: String,
        postId: Int? = null,
        commentId: Int? = null,
        source: String? = null
    ) {
        val resolvedUserId = userId.coerceAtLeast(1)
        // Type values are trimmed and lowercased, with defaults for blank input; for example "
        // Push_Opened " becomes "push_opened".
        val normalizedEventType = eventType.trim().lowercase().ifBlank { "push_opened" }
        val normalizedPushType = pushType.trim().lowercase().ifBlank { "community_post_published" }
        val url = "$BASE_URL/push/events?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("user_id", resolvedUserId)
            put("event_type", normalizedEventType)
            put("push_type", normalizedPushType)
            // post_id and comment_id are sent only when positive, so null and 0 both omit them.
            if ((postId ?: 0) > 0) put("post_id", postId)
            if ((commentId ?: 0) > 0) put("comment_id", commentId)
            // source is omitted when blank; otherwise it is sent trimmed.
            source?.takeIf(String::isNotBlank)?.let { put("source", it.trim()) }
        }
        requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
    }

    /**
     * Sends a batch of post views; an empty list returns without a request.
     */
    fun trackPostViews(userId: Int, events: List<CommunityViewEvent>) {
        if (events.isEmpty()) return
        val resolvedUserId = userId.coerceAtLeast(1)
        val eventsArray = JSONArray()
        // Only the first 20 events are looked at, and invalid ones among them still use up that
        // limit; of 25 events whose first 3 are invalid, 17 are sent and the last 5 are never
        // sent.
        events.take(20).forEach { event ->
            if (event.postId <= 0 || event.eventKey.isBlank()) return@forEach
            eventsArray.put(
                JSONObject().apply {
                    put("post_id", event.postId)
                    put("event_key", event.eventKey.take(80))
                    val normalizedSource = event.source.trim().lowercase().ifBlank { "feed" }
                    put("source", normalizedSource.take(32))
                }
            )
        }
        // If every event was invalid, no request is sent.
        if (eventsArray.length() == 0) return

        val url = "$BASE_URL/analytics/views?user_id=$resolvedUserId"
        val body = JSONObject().apply { put("events", eventsArray) }
        requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
    }

    /**
     * Records one click with a fresh random key per call, so repeated clicks are separate events;
     * returns the server's attr_id from the first reply item, or null when it is missing or blank.
     */
    fun trackPostClick(userId: Int, postId: Int): String? {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val key = "a:${UUID.randomUUID()}".take(80)
        val url = "$BASE_URL/analytics/clicks?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put(
                "events",
                JSONArray().put(
                    JSONObject().apply {
                        put("post_id", resolvedPostId)
                        put("event_key", key)
                        put("source", "post")
                    }
                )
            )
        }
        val response = requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return response.optJSONArray("items")?.optJSONObject(0)?.optString("attr_id", "")?.ifBlank { null }
    }

    /**
     * The analytics session of the user whose feed was loaded last ("" before any feed load). It
     * needs no request, so the player calls it on the main thread; events queued under another
     * session are dropped by CommunityVideoEvents.
     */
    fun videoAnalyticsSession(): String = sessionUserId.takeIf { it > 0 }?.toString().orEmpty()

    /**
     * Sends one batch of cumulative playback records; true when the server took them. session is
     * the user id that videoAnalyticsSession gave when they were queued.
     */
    fun trackVideoPlayback(session: String, events: List<JSONObject>): Boolean {
        // A session that is not an integer, such as the "" returned before any feed load, gives
        // false without a request; a numeric session below 1 is sent as 1.
        val resolvedUserId = session.toIntOrNull()?.coerceAtLeast(1) ?: return false
        // An empty batch counts as accepted without a request.
        if (events.isEmpty()) return true
        // The reply body is ignored; a non-2xx status throws instead of returning false, so false
        // only means the session could not be read.
        requestJson(
            method = "POST",
            url = "$BASE_URL/analytics/videos?user_id=$resolvedUserId",
            body = JSONObject().put("events", JSONArray(events)),
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        return true
    }

    /**
     * Fetches the channel invite to show, or null; the _ts timestamp makes each URL distinct.
     */
    fun fetchChannelInvite(userId: Int): CommunityChannelInviteDto? {
        val resolvedUserId = userId.coerceAtLeast(1)
        val url = "$BASE_URL/channel-invite?user_id=$resolvedUserId&_ts=${System.currentTimeMillis()}"
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
        // Returns null when the reply has no "invite" object.
        val json = response.optJSONObject("invite") ?: return null
        val channelId = json.optInt("channel_id", 0)
        val publicUrl = json.optString("public_url", "").trim()
        val title = json.optString("title", "").trim()
        // The invite is dropped unless the channel id is positive, the trimmed title is non-blank,
        // and public_url starts with the one accepted https host prefix, compared
        // case-insensitively.
        if (channelId <= 0 || title.isBlank() || !publicUrl.startsWith("https://max.ru/", ignoreCase = true)) return null
        // description and buttonText are trimmed, with a fixed button label when blank. layout is
        // trimmed and lowercased, defaulting to "compact". dismissDays uses dismiss_days, else
        // frequency_days, else 7, clamped to 0..365, so 1000 becomes 365. openDays defaults to 30
        // with the same clamp, and platform is always "android".
        return CommunityChannelInviteDto(
            channelId = channelId,
            channelTitle = json.optString("channel_title", "").ifBlank { null },
            title = title,
            subtitle = json.optString("subtitle", "").ifBlank { null },
            description = json.optString("description", "").trim().ifBlank { null },
            buttonText = json.optString("button_text", "").trim().ifBlank { "Подписаться на канал" },
            avatarUrl = json.optString("avatar_url", "").ifBlank { null },
            bannerUrl = json.optString("banner_url", "").ifBlank { null },
            layout = json.optString("layout", "compact").trim().lowercase(),
            showSubscribers = json.optBoolean("show_subscribers", false),
            subscribersLabel = json.optString("subscribers_label", "").ifBlank { null },
            publicUrl = publicUrl,
            dismissDays = json.optInt("dismiss_days", json.optInt("frequency_days", 7)).coerceIn(0, 365),
            openDays = json.optInt("open_days", 30).coerceIn(0, 365),
            platform = "android",
        )
    }

    /**
     * Records one invite interaction; the kind is trimmed and lowercased first.
     */
    fun trackChannelInviteEvent(userId: Int, channelId: Int, kind: String, eventKey: String) {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedChannelId = channelId.coerceAtLeast(1)
        val normalizedKind = kind.trim().lowercase()
        // Only the three listed kinds are sent: " Click " goes out as "click", while "view"
        // returns silently without a request.
        if (resolvedChannelId <= 0 || normalizedKind !in setOf("impression", "click", "open")) return
        val url = "$BASE_URL/channel-invite/event?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("channel_id", resolvedChannelId)
            put("kind", normalizedKind)
            put("event_key", eventKey.take(80))
        }
        requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString())
        )
    }

    /**
     * Reads the caller's moderation rights; the _ts parameter and no-cache headers ask that the
     * reply not be served from a cache.
     */
    fun fetchModerationAccess(userId: Int): CommunityModeratorAccessDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val url = "$BASE_URL/moderation/me?user_id=$resolvedUserId&_ts=${System.currentTimeMillis()}"
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf(
                "x-user-id" to resolvedUserId.toString(),
                "Cache-Control" to "no-cache, no-store, max-age=0",
                "Pragma" to "no-cache"
            ),
        )

        // Each permission defaults to false, so a reply with missing fields denies that
        // permission.
        return CommunityModeratorAccessDto(
            userId = response.optInt("user_id", resolvedUserId),
            isModerator = response.optBoolean("is_moderator", false),
            canApprove = response.optBoolean("can_approve", false),
            canPublishOfficial = response.optBoolean("can_publish_official", false),
            canPinOfficial = response.optBoolean("can_pin_official", false),
            canSendOfficialPush = response.optBoolean("can_send_official_push", false),
            isAdmin = response.optBoolean("is_admin", false),
        )
    }

    /**
     * Lists posts for moderators by status; a blank status becomes "pending", and limit and offset
     * are clamped as in the other list calls.
     */
    fun fetchModerationPosts(
        userId: Int,
        status: String = "pending",
        limit: Int = 20,
        offset: Int = 0,
    ): CommunityModerationPageDto {
        val resolvedUserId = userId.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val safeStatus = status.trim().ifBlank { "pending" }
        val url =
            "$BASE_URL/moderation/posts?user_id=$resolvedUserId&status=$safeStatus&limit=$safeLimit&offset=$safeOffset"
        val response = requestJson(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )

        val itemsArray = response.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CommunityModerationPostDto>(itemsArray.length())
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            val authorJson = item.optJSONObject("author") ?: JSONObject()
            val imageUrls = parseImageUrls(item)
            // Field fallbacks match fetchFeed for the shared fields, except displayName, which
            // gets a built fallback below.
            items.add(
                CommunityModerationPostDto(
                    id = item.optInt("id", 0),
                    cityId = item.optInt("city_id", 0),
                    cityName = item.optString("city_name", item.optString("city", "")),
                    text = item.optString("text", ""),
                    imageUrl = imageUrls.firstOrNull(),
                    imageUrls = imageUrls,
                    displayMode = item.optString("display_mode", "photo"),
                    isAnonymous = item.optBoolean("is_anonymous", false),
                    status = item.optString("status", ""),
                    moderationComment = item.optString("moderation_comment", "").ifBlank { null },
                    createdAt = item.optString("created_at", "").ifBlank { null },
                    author = CommunityAuthorDto(
                        id = if (authorJson.has("id") && !authorJson.isNull("id")) authorJson.optInt("id") else null,
                        firstName = authorJson.optString("first_name", "").ifBlank { null },
                        displayName = authorJson.optString("display_name", "").ifBlank {
                            // When display_name is blank, the name is built as "last first" from
                            // the trimmed names, skipping blank parts: first "Ann" with last "Lee"
                            // gives "Lee Ann", and first "Ann" alone gives "Ann". With both blank,
                            // a fixed placeholder name is used.
                            val first = authorJson.optString("first_name", "").trim()
                            val last = authorJson.optString("last_name", "").trim()
                            listOf(last, first).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Пользователь" }
                        },
                        avatarUrl = authorJson.optString("avatar_url", "").ifBlank { null },
                    ),
                )
            )
        }

        return CommunityModerationPageDto(
            items = items,
            total = response.optInt("total", items.size),
            limit = response.optInt("limit", safeLimit),
            offset = response.optInt("offset", safeOffset),
        )
    }

    /**
     * Approves a post; the moderator id goes in the body as well as the query, city push defaults
     * to on, display_mode is sent only when non-blank, and the reply is ignored.
     */
    fun approveModerationPost(
        userId: Int,
        postId: Int,
        sendCityPush: Boolean = true,
        displayMode: String? = null,
    ) {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val url = "$BASE_URL/moderation/posts/$resolvedPostId/approve?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("moderator_user_id", resolvedUserId)
            put("send_city_push", sendCityPush)
            displayMode?.trim()?.takeIf { it.isNotBlank() }?.let { put("display_mode", it) }
        }
        requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
    }

    /**
     * Rejects a post; moderationComment is sent untrimmed and the reply is ignored.
     */
    fun rejectModerationPost(
        userId: Int,
        postId: Int,
        moderationComment: String,
    ) {
        val resolvedUserId = userId.coerceAtLeast(1)
        val resolvedPostId = postId.coerceAtLeast(1)
        val url = "$BASE_URL/moderation/posts/$resolvedPostId/reject?user_id=$resolvedUserId"
        val body = JSONObject().apply {
            put("moderator_user_id", resolvedUserId)
            put("moderation_comment", moderationComment)
        }
        requestJson(
            method = "POST",
            url = url,
            body = body,
            extraHeaders = mapOf("x-user-id" to resolvedUserId.toString()),
        )
    }

    /**
     * Non-object entries in "items" are skipped; the clamped request values serve as paging
     * fallbacks.
     */
    private fun parseCommentsPage(root: JSONObject, safeLimit: Int, safeOffset: Int): CommunityCommentsPageDto {
        val itemsArray = root.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CommunityCommentDto>(itemsArray.length())
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            items.add(parseComment(item))
        }

        return CommunityCommentsPageDto(
            items = items,
            total = root.optInt("total", items.size),
            limit = root.optInt("limit", safeLimit),
            offset = root.optInt("offset", safeOffset),
        )
    }

    /**
     * Parses one comment for both lists and single replies; a missing author yields an empty
     * displayName and a null id, and blank timestamps become null.
     */
    private fun parseComment(item: JSONObject): CommunityCommentDto {
        val authorJson = item.optJSONObject("author") ?: JSONObject()
        return CommunityCommentDto(
            id = item.optInt("id", 0),
            text = item.optString("text", ""),
            status = item.optString("status", ""),
            createdAt = item.optString("created_at", "").ifBlank { null },
            updatedAt = item.optString("updated_at", "").ifBlank { null },
            isMine = item.optBoolean("is_mine", false),
            canEdit = item.optBoolean("can_edit", false),
            editExpiresAt = item.optString("edit_expires_at", "").ifBlank { null },
            isEdited = item.optBoolean("is_edited", false),
            author = CommunityAuthorDto(
                id = if (authorJson.has("id") && !authorJson.isNull("id")) authorJson.optInt("id") else null,
                firstName = authorJson.optString("first_name", "").ifBlank { null },
                displayName = authorJson.optString("display_name", ""),
                avatarUrl = authorJson.optString("avatar_url", "").ifBlank { null },
            ),
        )
    }

    /**
     * Only https sources produce a video object; any other URL returns null, leaving the post's
     * video field null.
     */
    private fun parseVideo(json: JSONObject): CommunityVideoDto? {
        val url = json.optString("url", "").trim()
        // Only https sources play; the rest of the post is still shown.
        if (!url.startsWith("https://", ignoreCase = true)) return null
        // id falls back to the URL itself, and missing width and height give 16 by 9. The cover
        // URL passes through CommunityPresentation.safeImageUrl against MEDIA_BASE, and cache_mb
        // and duration_ms default to 0.
        return CommunityVideoDto(
            id = json.optString("id", "").ifBlank { url },
            url = url,
            coverUrl = CommunityPresentation.safeImageUrl(json.optString("cover_url", ""), CommunityPresentation.MEDIA_BASE),
            width = json.optInt("width", 16),
            height = json.optInt("height", 9),
            durationMs = json.optLong("duration_ms", 0L),
            hasAudio = json.optBoolean("has_audio", true),
            analytics = json.optBoolean("analytics", false),
            cacheMb = json.optInt("cache_mb", 0),
        )
    }

    /**
     * Merges "image_urls" entries first, then "image_url", dropping nulls and blanks, removing
     * duplicates while keeping the first occurrence, and capping the result at 5. For example,
     * image_urls ["a", "b"] with image_url "a" gives ["a", "b"].
     */
    private fun parseImageUrls(item: JSONObject): List<String> {
        val out = mutableListOf<String>()
        item.optJSONArray("image_urls")?.let { array ->
            for (i in 0 until array.length()) {
                if (!array.isNull(i)) addIfValid(out, array.optString(i, ""))
            }
        }
        if (item.has("image_url") && !item.isNull("image_url")) {
            addIfValid(out, item.optString("image_url", ""))
        }
        return out.distinct().take(5)
    }

    /**
     * The text "null", in any letter case, is treated as absent, as are blank values; kept values
     * are stored trimmed.
     */
    private fun addIfValid(out: MutableList<String>, value: String?) {
        val v = value?.trim().orEmpty()
        if (v.isBlank() || v.equals("null", ignoreCase = true)) return
        out.add(v)
    }

    /**
     * Uses form encoding, so spaces become "+" rather than "%20".
     */
    private fun encodeUriComponent(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Sends one JSON request and returns the parsed reply body. Connect and read timeouts are 10
     * seconds each, and responses are not cached.
     */
    private fun requestJson(
        method: String,
        url: String,
        body: JSONObject?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            // Authorization and Cookie are added only when credentials are stored.
            authAccessToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            authSessionCookie?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            // Caller headers are applied after the fixed ones, so a same-named entry replaces the
            // earlier value; entries with blank values are skipped.
            extraHeaders.forEach { (key, value) ->
                if (value.isNotBlank()) setRequestProperty(key, value)
            }
            // Output is enabled only when there is a body, so GET and DELETE calls with a null
            // body send none.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                conn.outputStream.use { out ->
                    out.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }

            // Reading responseCode sends the request and waits for the status.
            val code = conn.responseCode
            // For a non-2xx status the error stream is read; it can be null, in which case the
            // payload is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val payload = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // On a non-2xx status, the code and body go to AppUpdateGate.maybeTrigger first, then
            // the exception is always thrown, so callers see the failure either way.
            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, payload)
                throw CommunityApiHttpException(code, payload)
            }
            // An empty 2xx body becomes an empty object, so callers' opt lookups yield their
            // defaults; a non-empty body that is not a JSON object throws.
            return if (payload.isBlank()) JSONObject() else JSONObject(payload)
        } finally {
            // Runs on every path, including exceptions, so a connection is never left open by this
            // method.
            conn.disconnect()
        }
    }

    /**
     * Posts a multipart upload with the same headers, credential handling and error handling as
     * requestJson, but with 20-second timeouts for the larger body.
     */
    private fun requestMultipart(
        url: String,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        formFields: Map<String, String>,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        // The boundary is built from the current time in milliseconds and is not checked against
        // the file bytes.
        val boundary = "----SelnenixBoundary${System.currentTimeMillis()}"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            authAccessToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            authSessionCookie?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            // The multipart Content-Type is set before caller headers, so an extraHeaders entry of
            // the same name would replace it.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            extraHeaders.forEach { (key, value) ->
                if (value.isNotBlank()) setRequestProperty(key, value)
            }
        }

        try {
            // Writes each form field as its own part, then the file part, then the closing
            // boundary ending in "--", with CRLF line breaks throughout.
            DataOutputStream(conn.outputStream).use { out ->
                for ((key, value) in formFields) {
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes("Content-Disposition: form-data; name=\"$key\"\r\n\r\n")
                    // Field values are written as UTF-8, but keys, boundary lines and mimeType go
                    // through writeBytes, which keeps only the low byte of each character, so
                    // those must be ASCII.
                    out.write(value.toByteArray(StandardCharsets.UTF_8))
                    out.writeBytes("\r\n")
                }
                out.writeBytes("--$boundary\r\n")
                // Double quotes in the file name become %22 so they cannot end the quoted filename
                // early; this header line is written as UTF-8, so non-ASCII names keep their
                // characters.
                val safeFileName = fileName.replace("\"", "%22")
                out.write("Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$safeFileName\"\r\n".toByteArray(StandardCharsets.UTF_8))
                out.writeBytes("Content-Type: $mimeType\r\n\r\n")
                out.write(bytes)
                out.writeBytes("\r\n")
                out.writeBytes("--$boundary--\r\n")
                out.flush()
            }

            // Reads the reply exactly as requestJson does: error stream for non-2xx,
            // AppUpdateGate.maybeTrigger, then CommunityApiHttpException.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val payload = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, payload)
                throw CommunityApiHttpException(code, payload)
            }
            return if (payload.isBlank()) JSONObject() else JSONObject(payload)
        } finally {
            conn.disconnect()
        }
    }
}
