/*
 * Stands in for the city community server https://community.example/api/mobile/community
 * (CommunityApi): posts with their authors, likes, views, CTA clicks, the channel invite and the
 * analytics the feed sends. Seeded from seed.json ("community_authors", "community_posts",
 * "community_channel_invite": what no user could post from the app, such as official, pinned and
 * promoted posts), then kept in memory: ids are assigned here and every request changes the store.
 * The user is the `user_id` query value (or the x-user-id header).
 *  GET  /feed?limit&offset[&city_id][&around_post_id]  approved, unexpired posts; pinned first, then
 *       newest; around_post_id starts the page at that post
 *  POST|DELETE /posts/{id}/likes                        like / unlike as the user
 *  POST /analytics/views   {events:[{post_id,event_key,source}]}  a view counts once per event key
 *  POST /analytics/clicks  {events:[...]}                 records a CTA click, answers its attr_id
 *  POST /analytics/videos  {events:[...]}                 keeps the latest record of each playback
 *  GET  /channel-invite, POST /channel-invite/event      the seeded invite and its events
 *  POST /push/events                                     push open analytics
 */
package com.selnenix.vl.stubs.backend

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class CommunityBackend(seed: JSONObject) : Area("community.example") {
    class Post(
        val id: Int,
        val authorId: Int,
        var text: String,
        val imageUrls: List<String> = emptyList(),
        val isAnonymous: Boolean = false,
        var status: String = "pending",
        var displayMode: String = if (imageUrls.isEmpty()) "placeholder_standard" else "photo",
        var moderationComment: String? = null,
        val createdAt: String = OffsetDateTime.now().toString(),
        val cityId: Int = 1,
        val isOfficial: Boolean = false,
        val officialTitle: String? = null,
        val officialCategory: String? = null,
        val commentsEnabled: Boolean = true,
        val isPinned: Boolean = false,
        val pinnedUntil: String? = null,
        val expiresAt: String? = null,
        val actionType: String = "none",
        val actionTarget: String? = null,
        val isPromoted: Boolean = false,
        val advertising: JSONObject? = null,
        val video: JSONObject? = null,
    ) {
        val likes = mutableSetOf<Int>()
        val readers = mutableSetOf<Int>()
        var views = 0
        var comments = 0
    }

    private val cities = seed.getJSONArray("service_cities").objects().associate { it.getInt("id") to it.getString("name") }
    private val authors = seed.getJSONArray("community_authors").objects().associateBy { it.getInt("id") }
    private val invite: JSONObject? = seed.optJSONObject("community_channel_invite")
    val posts = mutableListOf<Post>()
    private var lastId = 0
    private val viewKeys = mutableSetOf<String>()
    private val inviteEvents = mutableMapOf<String, JSONObject>()
    val clicks = mutableListOf<JSONObject>()
    val videoPlaybacks = mutableMapOf<String, JSONObject>()
    val pushEvents = mutableListOf<JSONObject>()

    init {
        seed.getJSONArray("community_posts").objects().forEach { p ->
            add(Post(
                id = 0, authorId = p.getInt("author_id"), text = p.getString("text"),
                imageUrls = p.optJSONArray("image_urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
                isAnonymous = p.optBoolean("is_anonymous"), status = "approved",
                createdAt = p.getString("created_at"), cityId = p.optInt("city_id", 1),
                isOfficial = p.optBoolean("is_official"), officialTitle = p.optString("official_title").ifBlank { null },
                officialCategory = p.optString("official_category").ifBlank { null },
                isPinned = p.optBoolean("is_pinned"), actionType = p.optString("action_type", "none"),
                actionTarget = p.optString("action_target").ifBlank { null }, isPromoted = p.optBoolean("is_promoted"),
                advertising = p.optJSONObject("advertising"), video = p.optJSONObject("video"),
            ).apply { displayMode = p.optString("display_mode", displayMode) })
        }

        get("$BASE/feed") {
            val user = user()
            val now = OffsetDateTime.now()
            val visible = posts.filter { p ->
                p.status == "approved" && p.expiresAt?.let { OffsetDateTime.parse(it).isAfter(now) } != false &&
                    (query["city_id"]?.toInt()?.let { it == p.cityId } ?: true)
            }.sortedWith(compareByDescending<Post> { pinnedNow(it, now) }.thenByDescending { OffsetDateTime.parse(it.createdAt) }.thenByDescending { it.id })
            val around = query["around_post_id"]?.toInt()?.let { id -> visible.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
            val limit = query["limit"]?.toInt() ?: 20
            val offset = around ?: query["offset"]?.toInt() ?: 0
            ok(obj("items" to visible.drop(offset).take(limit).map { feedItem(it, user) }, "total" to visible.size, "limit" to limit, "offset" to offset))
        }
        post("$BASE/posts/{id}/likes") { params -> like(params, user(), true) }
        route("DELETE", "$BASE/posts/{id}/likes") { params -> like(params, user(), false) }
        post("$BASE/analytics/views") {
            val user = user()
            var accepted = 0
            json().getJSONArray("events").objects().forEach { e ->
                val post = find(e.getInt("post_id")) ?: return@forEach
                if (!viewKeys.add(e.getString("event_key"))) return@forEach
                post.views++
                post.readers += user
                accepted++
            }
            ok(obj("ok" to true, "accepted" to accepted))
        }
        post("$BASE/analytics/clicks") {
            val user = user()
            val items = json().getJSONArray("events").objects().mapNotNull { e ->
                find(e.getInt("post_id")) ?: return@mapNotNull null
                val click = obj("attr_id" to "at${clicks.size + 1}", "post_id" to e.getInt("post_id"), "user_id" to user, "source" to e.optString("source"))
                clicks += click
                click
            }
            ok(obj("items" to items))
        }
        post("$BASE/analytics/videos") {
            json().getJSONArray("events").objects().forEach { e ->
                val previous = videoPlaybacks[e.getString("playback_id")]
                if (previous == null || previous.getInt("sequence") < e.getInt("sequence")) videoPlaybacks[e.getString("playback_id")] = e.put("user_id", user())
            }
            ok(obj("ok" to true))
        }
        get("$BASE/channel-invite") { ok(fields("invite" to invite)) }
        post("$BASE/channel-invite/event") {
            val e = json()
            if (invite == null || e.getInt("channel_id") != invite.getInt("channel_id")) return@post fail(404, "Канал не найден")
            inviteEvents.putIfAbsent(e.getString("event_key"), e.put("user_id", user()))
            ok(obj("ok" to true))
        }
        post("$BASE/push/events") { pushEvents += json(); ok(obj("ok" to true)) }
    }

    /** Invite events received, one per event key. */
    val channelInviteEvents: Collection<JSONObject> get() = inviteEvents.values

    fun add(post: Post): Post {
        val stored = if (post.id > 0) post else Post(
            ++lastId, post.authorId, post.text, post.imageUrls, post.isAnonymous, post.status, post.displayMode,
            post.moderationComment, post.createdAt, post.cityId, post.isOfficial, post.officialTitle, post.officialCategory,
            post.commentsEnabled, post.isPinned, post.pinnedUntil, post.expiresAt, post.actionType, post.actionTarget,
            post.isPromoted, post.advertising, post.video,
        )
        posts += stored
        return stored
    }

    fun find(id: Int): Post? = posts.firstOrNull { it.id == id && it.status == "approved" }

    fun Call.user(): Int = (query["user_id"] ?: headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value)?.toIntOrNull() ?: 0

    /** The author as the app shows it: a seeded resident, or a user known only by id. */
    fun author(userId: Int): JSONObject = authors[userId]?.let { a ->
        fields("id" to userId, "first_name" to a.getString("first_name"), "display_name" to "${a.getString("first_name")} ${a.getString("last_name")}", "avatar_url" to a.opt("avatar_url"))
    } ?: obj("id" to userId, "first_name" to "", "display_name" to "Житель #$userId")

    /** An object without its null fields: the app reads a JSON null as the text "null". */
    fun fields(vararg pairs: Pair<String, Any?>) = obj(*pairs.filter { it.second != null }.toTypedArray())

    private fun pinnedNow(post: Post, now: OffsetDateTime) =
        post.isPinned && post.pinnedUntil?.let { OffsetDateTime.parse(it).isAfter(now) } != false

    private fun like(params: Map<String, String>, user: Int, liked: Boolean): Reply {
        val post = find(params.getValue("id").toInt()) ?: return fail(404, "Пост не найден")
        if (liked) post.likes += user else post.likes -= user
        return ok(obj("ok" to true, "post_id" to post.id, "liked" to (user in post.likes), "likes_count" to post.likes.size))
    }

    private fun feedItem(p: Post, user: Int) = fields(
        "id" to p.id, "city_id" to p.cityId, "city_name" to cities[p.cityId].orEmpty(),
        "is_official" to p.isOfficial, "official_title" to p.officialTitle, "official_category" to p.officialCategory,
        "comments_enabled" to p.commentsEnabled, "is_pinned" to p.isPinned, "text" to p.text,
        "image_urls" to JSONArray(p.imageUrls), "display_mode" to p.displayMode, "is_anonymous" to p.isAnonymous,
        "created_at" to p.createdAt, "author" to if (p.isAnonymous) fields("display_name" to "") else author(p.authorId),
        "likes_count" to p.likes.size, "comments_count" to p.comments, "views_count" to p.views, "is_liked" to (user in p.likes),
        "action_type" to p.actionType, "action_target" to p.actionTarget, "is_promoted" to p.isPromoted,
        "views_hidden" to false, "advertising" to p.advertising, "video" to p.video,
        "public_stats" to fields("show_readers" to p.readers.isNotEmpty(), "unique_readers" to p.readers.size, "badge" to if (p.likes.size >= 10) "Популярное" else null),
        "share_url" to "https://max.ru/selnenix/post${p.id}",
    )

    // Posting, my posts and moderation. Moderators and their rights come from seed.json
    // ("community_moderators"), as no user can grant them from the app.
    //  GET  /posts/{id}/comments?limit&offset, POST /posts/{id}/comments {text}  an approved post's comments
    //  POST /posts/upload-image (multipart "image")  stores the image on media.example, answers its full url there
    //  POST /posts {text,image_urls,is_anonymous}     a resident's post, pending moderation
    //  POST /posts/official {title,text,category,...} a moderator's post, published at once
    //  GET  /posts/my?limit&offset                    the user's own posts with their status, newest first
    //  GET  /moderation/me, GET /moderation/posts?status&limit&offset
    //  POST /moderation/posts/{id}/approve {send_city_push,display_mode}, /reject {moderation_comment}
    private val moderators = seed.optJSONArray("community_moderators")?.objects().orEmpty().associateBy { it.getInt("user_id") }
    private val comments = mutableMapOf<Int, MutableList<JSONObject>>()
    private var lastCommentId = 0
    val uploads = mutableListOf<JSONObject>()
    /** City pushes sent for approved and official posts: post id and city. */
    val cityPushes = mutableListOf<JSONObject>()

    init {
        get("$BASE/posts/{id}/comments") { params ->
            val post = find(params.getValue("id").toInt()) ?: return@get fail(404, "Пост не найден")
            val user = user()
            val all = comments[post.id].orEmpty()
            val limit = query["limit"]?.toInt() ?: 20
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("items" to all.drop(offset).take(limit).map { JSONObject(it.toString()).put("is_mine", it.getInt("user_id") == user) }, "total" to all.size, "limit" to limit, "offset" to offset))
        }
        post("$BASE/posts/{id}/comments") { params ->
            val post = find(params.getValue("id").toInt()) ?: return@post fail(404, "Пост не найден")
            val text = json().optString("text").trim()
            when {
                user() <= 0 -> return@post fail(401, "Войдите, чтобы комментировать")
                !post.commentsEnabled -> return@post fail(403, "Комментарии к этому посту отключены")
                text.isEmpty() -> return@post fail(422, "Комментарий пуст")
            }
            val now = OffsetDateTime.now().toString()
            val comment = obj("id" to ++lastCommentId, "user_id" to user(), "text" to text, "status" to "published", "created_at" to now, "updated_at" to now,
                "can_edit" to true, "edit_expires_at" to OffsetDateTime.now().plusMinutes(15).toString(), "is_edited" to false, "author" to author(user()))
            comments.getOrPut(post.id) { mutableListOf() } += comment
            post.comments++
            ok(JSONObject(comment.toString()).put("is_mine", true))
        }
        post("$BASE/posts/upload-image") {
            // ISO-8859-1 maps each byte to one char, so the file part is cut out byte for byte.
            val raw = String(bytes, Charsets.ISO_8859_1)
            val boundary = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
            val part = Regex("name=\"image\"; filename=\"([^\"]*)\"\r\nContent-Type: ([^\r]*)\r\n\r\n").find(raw)
            val end = part?.let { raw.indexOf("\r\n--$boundary", it.range.last) } ?: -1
            if (part == null || boundary.isEmpty() || end < 0) return@post fail(422, "Нет файла изображения")
            if (!part.groupValues[2].startsWith("image/")) return@post fail(422, "Можно загрузить только изображение")
            val url = "/uploads/community/${uploads.size + 1}.${part.groupValues[2].substringAfter('/')}"
            CommunityMediaBackend.current?.files?.set(url, raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1))
            uploads += obj("user_id" to user(), "file_name" to part.groupValues[1], "content_type" to part.groupValues[2], "url" to url)
            ok(obj("url" to "https://media.example$url"))
        }
        post("$BASE/posts") {
            val body = json()
            val images = body.optJSONArray("image_urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            if (user() <= 0) return@post fail(401, "Войдите, чтобы публиковать")
            if (body.optString("text").isBlank() && images.isEmpty()) return@post fail(422, "Пост пуст")
            val post = add(Post(0, user(), body.getString("text"), images, body.optBoolean("is_anonymous")))
            ok(obj("id" to post.id, "status" to post.status, "display_mode" to post.displayMode, "created_at" to post.createdAt))
        }
        post("$BASE/posts/official") {
            val rights = moderators[user()]
            val body = json()
            if (rights?.optBoolean("can_publish_official") != true) return@post fail(403, "Нет права на официальные публикации")
            if (body.optString("title").isBlank()) return@post fail(422, "Укажите заголовок")
            val images = body.optJSONArray("image_urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            val pinned = body.optBoolean("is_pinned") && rights.optBoolean("can_pin_official")
            val post = add(Post(
                0, user(), body.getString("text"), images, status = "approved", isOfficial = true, officialTitle = body.getString("title"),
                officialCategory = body.optString("category", "info"), commentsEnabled = body.optBoolean("comments_enabled", true),
                isPinned = pinned, pinnedUntil = if (pinned) body.optString("pinned_until").ifBlank { null } else null,
                expiresAt = body.optString("expires_at").ifBlank { null },
            ))
            if (body.optBoolean("send_push") && rights.optBoolean("can_send_official_push")) cityPushes += obj("post_id" to post.id, "city_id" to post.cityId)
            ok(obj("items" to listOf(obj("id" to post.id, "status" to post.status))))
        }
        get("$BASE/posts/my") {
            val mine = posts.filter { it.authorId == user() && !it.isOfficial }.sortedByDescending { it.id }
            val limit = query["limit"]?.toInt() ?: 20
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("items" to mine.drop(offset).take(limit).map { p ->
                obj("id" to p.id, "text" to p.text, "image_urls" to JSONArray(p.imageUrls), "display_mode" to p.displayMode, "is_anonymous" to p.isAnonymous,
                    "status" to p.status, "moderation_comment" to p.moderationComment, "created_at" to p.createdAt)
            }, "total" to mine.size, "limit" to limit, "offset" to offset))
        }
        get("$BASE/moderation/me") {
            val rights = moderators[user()]
            ok(obj("user_id" to user(), "is_moderator" to (rights != null), "is_admin" to (rights?.optBoolean("is_admin") == true),
                "can_approve" to (rights?.optBoolean("can_approve") == true), "can_publish_official" to (rights?.optBoolean("can_publish_official") == true),
                "can_pin_official" to (rights?.optBoolean("can_pin_official") == true), "can_send_official_push" to (rights?.optBoolean("can_send_official_push") == true)))
        }
        get("$BASE/moderation/posts") {
            if (!canModerate(user())) return@get fail(403, "Нет доступа к модерации")
            val queue = posts.filter { it.status == (query["status"] ?: "pending") }.sortedBy { it.id }
            val limit = query["limit"]?.toInt() ?: 20
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("items" to queue.drop(offset).take(limit).map { p ->
                obj("id" to p.id, "city_id" to p.cityId, "city_name" to cities[p.cityId].orEmpty(), "text" to p.text, "image_urls" to JSONArray(p.imageUrls),
                    "display_mode" to p.displayMode, "is_anonymous" to p.isAnonymous, "status" to p.status, "moderation_comment" to p.moderationComment,
                    "created_at" to p.createdAt, "author" to author(p.authorId))
            }, "total" to queue.size, "limit" to limit, "offset" to offset))
        }
        post("$BASE/moderation/posts/{id}/approve") { params ->
            val post = pending(params) ?: return@post fail(404, "Пост не найден или уже рассмотрен")
            if (!canModerate(user())) return@post fail(403, "Нет доступа к модерации")
            val body = json()
            post.status = "approved"
            body.optString("display_mode").ifBlank { null }?.let { post.displayMode = it }
            if (body.optBoolean("send_city_push", true)) cityPushes += obj("post_id" to post.id, "city_id" to post.cityId)
            ok(obj("ok" to true, "id" to post.id, "status" to post.status))
        }
        post("$BASE/moderation/posts/{id}/reject") { params ->
            val post = pending(params) ?: return@post fail(404, "Пост не найден или уже рассмотрен")
            if (!canModerate(user())) return@post fail(403, "Нет доступа к модерации")
            val reason = json().optString("moderation_comment").trim()
            if (reason.isEmpty()) return@post fail(422, "Укажите причину отклонения")
            post.status = "rejected"
            post.moderationComment = reason
            ok(obj("ok" to true, "id" to post.id, "status" to post.status))
        }
    }

    private fun canModerate(user: Int) = moderators[user]?.let { it.optBoolean("can_approve") || it.optBoolean("is_admin") } == true

    private fun pending(params: Map<String, String>) = posts.firstOrNull { it.id == params.getValue("id").toInt() && it.status == "pending" }

    companion object {
        const val BASE = "/api/mobile/community"
    }
}

/**
 * Stands in for the community media host https://media.example (CommunityPresentation.MEDIA_BASE):
 * GET /uploads/{folder}/{name} answers the stored file's bytes, 404 for any other. The seeded posts'
 * videos are stored at start as short silent WAV clips of their duration (no video encoder is at
 * hand here; Media3 plays WAV through the same progressive source). Other stand-ins store uploads
 * through CommunityMediaBackend.current.
 */
class CommunityMediaBackend(seed: JSONObject) : Area("media.example") {
    val files = mutableMapOf<String, ByteArray>()

    init {
        current = this
        seed.getJSONArray("community_posts").objects().mapNotNull { it.optJSONObject("video") }.forEach { video ->
            files[video.getString("url").substringAfter("media.example")] = silentWav(video.getLong("duration_ms"))
        }
        get("/uploads/{folder}/{name}") { params ->
            files["/uploads/${params["folder"]}/${params["name"]}"]?.let { Reply(200, "", bytes = it) } ?: fail(404, "Файл не найден")
        }
    }

    /** 16-bit mono PCM at 8 kHz, all zeros. */
    private fun silentWav(durationMs: Long): ByteArray {
        val data = (durationMs * 16).toInt()
        val out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return out.array()
    }

    companion object {
        var current: CommunityMediaBackend? = null
    }
}
