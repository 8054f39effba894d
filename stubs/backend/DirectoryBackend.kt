/*
 * Stands in for the city services directory server https://directory-api.example/api/mobile/directory
 * (DirectoryApi): categories, subcategories and tariffs from seed.json ("directory_categories",
 * "directory_subcategories", "directory_tariffs", "directory_moderators": what no user can create
 * from the app); listings live in memory, made by users, with ids assigned here. The user is the
 * `user_id` query value (or the x-user-id header).
 *  GET  /categories, /subcategories?category_id, /tariffs?placement_type
 *  GET  /listings?category_id[&subcategory_id][&q]&limit&offset   active listings, promoted first, newest
 *  GET  /listings/{id}        an active listing (or the owner's / a moderator's own view); counts a view
 *  POST /listings {…}         a new draft of the user; PATCH /listings/{id} edits a draft, or keeps the
 *       changes of a published listing as pending until a moderator approves them; DELETE removes it
 *  POST /listings/upload-image, /listings/{id}/photos (multipart), DELETE /listings/{id}/logo|photos
 *  GET  /my-listings          the user's listings; /my-organizations the organizations the user keeps in the
 *       profile (AuthBackend), each of which may place listings; /api/cabinet/organizations the same list for
 *       the web cabinet's session cookie
 *  POST /listings/{id}/submit {tariff_id}  draft → on_moderation with the tariff
 *  POST /listings/{id}/pause|resume|renew-preview|renew|call-click|report
 *  GET  /moderation/me, /moderation/listings?status, /moderation/listings/{id}  (with the owner's name and
 *       the placing organization)
 *  POST /moderation/listings/{id}/approve (→ active for the tariff's days), /reject {moderation_comment}
 *       (→ draft with the comment), /changes/approve|reject (pending changes)
 * Crystal balances are not kept here: approval publishes without a charge.
 */
package com.selnenix.vl.stubs.backend

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class DirectoryBackend(seed: JSONObject) : Area("directory-api.example") {
    private val categories = seed.optJSONArray("directory_categories")?.objects().orEmpty()
    private val subcategories = seed.optJSONArray("directory_subcategories")?.objects().orEmpty()
    private val tariffs = seed.optJSONArray("directory_tariffs")?.objects().orEmpty()
    private val moderators = seed.optJSONArray("directory_moderators")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
    /** Every listing; its JSON holds the fields the app reads plus owner_user_id and the counters. */
    val listings = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    private val media = mutableMapOf<String, ByteArray>()

    init {
        get("$BASE/categories") { ok(obj("items" to categories)) }
        get("$BASE/subcategories") { ok(obj("items" to subcategories.filter { it.getInt("category_id").toString() == query["category_id"] })) }
        get("$BASE/tariffs") {
            ok(obj("items" to tariffs.filter { t -> query["placement_type"]?.let { it == t.optString("placement_type", it) } ?: true }))
        }
        get("$BASE/listings") {
            val q = query["q"]?.trim()?.lowercase().orEmpty()
            val found = listings.filter { l ->
                l.getString("status") == "active" && l.getInt("category_id").toString() == query["category_id"] &&
                    (query["subcategory_id"]?.let { it == l.opt("subcategory_id").toString() } ?: true) &&
                    (q.isEmpty() || listOf("title", "description", "address", "phone").any { l.optString(it).lowercase().contains(q) })
            }.sortedWith(compareByDescending<JSONObject> { it.optBoolean("is_promoted") }.thenByDescending { it.getInt("id") })
            val limit = query["limit"]?.toInt() ?: 50
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("items" to found.drop(offset).take(limit).map { view(it, user()) }, "total" to found.size, "limit" to limit, "offset" to offset))
        }
        get("$BASE/listings/{id}") { p ->
            val l = find(p) ?: return@get fail(404, "Карточка не найдена")
            val user = user()
            if (l.getString("status") != "active" && !owns(l, user)) return@get fail(404, "Карточка не найдена")
            if (!owns(l, user)) l.put("views", l.optInt("views") + 1).put("viewers", l.optJSONArray("viewers") ?: JSONArray()).getJSONArray("viewers").put(user)
            ok(view(l, user))
        }
        post("$BASE/listings/{id}/call-click") { p ->
            val l = find(p) ?: return@post fail(404, "Карточка не найдена")
            l.put("call_clicks", l.optInt("call_clicks") + 1)
            ok(obj("ok" to true))
        }
        post("$BASE/listings") {
            val body = json()
            if (body.optString("title").isBlank()) return@post fail(422, "Укажите название")
            val l = obj("id" to listings.size + 1, "owner_user_id" to user(), "status" to "draft", "created_at" to OffsetDateTime.now().toString(), "photos" to JSONArray())
            EDITABLE.forEach { if (body.has(it)) l.put(it, body.get(it)) }
            listings += l
            ok(view(l, user()))
        }
        route("PATCH", "$BASE/listings/{id}") { p ->
            val l = own(p) ?: return@route fail(404, "Карточка не найдена")
            val body = json()
            if (l.getString("status") == "draft") EDITABLE.forEach { if (body.has(it)) l.put(it, body.get(it)) }
            else {
                val pending = l.optJSONObject("pending_changes") ?: JSONObject()
                EDITABLE.filter { body.has(it) && body.get(it).toString() != l.opt(it)?.toString() }.forEach { pending.put(it, body.get(it)) }
                l.put("pending_changes", pending)
            }
            ok(view(l, user()))
        }
        route("DELETE", "$BASE/listings/{id}") { p -> own(p)?.let { listings.remove(it); ok(obj("ok" to true)) } ?: fail(404, "Карточка не найдена") }
        post("$BASE/listings/upload-image") { store(this, "image")?.let { ok(obj("url" to it)) } ?: fail(422, "Allowed formats: jpg, png, webp") }
        post("$BASE/listings/{id}/photos") { p ->
            val l = own(p) ?: return@post fail(404, "Карточка не найдена")
            val url = store(this, "photo") ?: return@post fail(422, "Allowed formats: jpg, png, webp")
            l.getJSONArray("photos").put(url)
            if (l.optString("photo_url").isBlank()) l.put("photo_url", url)
            ok(obj("url" to url))
        }
        route("DELETE", "$BASE/listings/{id}/photos") { p -> own(p)?.let { ok(view(it.put("photos", JSONArray()).put("photo_url", JSONObject.NULL), user())) } ?: fail(404, "Карточка не найдена") }
        route("DELETE", "$BASE/listings/{id}/logo") { p -> own(p)?.let { ok(view(it.put("logo_url", JSONObject.NULL), user())) } ?: fail(404, "Карточка не найдена") }
        get("/media/{name}") { p -> media[p["name"]]?.let { Reply(200, "", bytes = it) } ?: fail(404, "Файл не найден") }
        get("$BASE/my-organizations") {
            ok(obj("items" to AuthBackend.current?.organizationsOf(user()).orEmpty().map { obj("id" to it.getInt("id"), "name" to it.getString("name"), "can_publish_directory_listing" to true) }))
        }
        get("/api/cabinet/organizations") {
            val owner = AuthBackend.current?.userOf(this) ?: return@get fail(401, "Требуется вход")
            ok(obj("items" to AuthBackend.current!!.organizationsOf(owner.getInt("id")).map { obj("id" to it.getInt("id"), "name" to it.getString("name")) }))
        }
        get("$BASE/my-listings") { val user = user(); ok(obj("items" to listings.filter { owns(it, user) }.map { view(it, user) })) }
        post("$BASE/listings/{id}/submit") { p ->
            val l = own(p) ?: return@post fail(404, "Карточка не найдена")
            val tariff = tariffs.firstOrNull { it.getInt("id") == json().optInt("tariff_id") } ?: return@post fail(422, "tariff_id: выберите тариф")
            if (l.getString("status") != "draft") return@post fail(409, "Карточка уже отправлена")
            l.put("status", "on_moderation").put("approval_state", "pending").put("moderation_comment", JSONObject.NULL)
                .put("owner_tariff_name", tariff.getString("name")).put("duration_days_snapshot", tariff.getInt("duration_days"))
                .put("is_promoted", tariff.optBoolean("is_promoted"))
            ok(view(l, user()))
        }
        post("$BASE/listings/{id}/pause") { p -> switch(p, "active", "paused") }
        post("$BASE/listings/{id}/resume") { p -> switch(p, "paused", "active") }
        post("$BASE/listings/{id}/pay") { p -> own(p)?.let { fail(409, "Оплата не требуется") } ?: fail(404, "Карточка не найдена") }
        post("$BASE/listings/{id}/renew-preview") { p -> own(p)?.let { ok(renewal(it, json())) } ?: fail(404, "Карточка не найдена") }
        post("$BASE/listings/{id}/renew") { p ->
            val l = own(p) ?: return@post fail(404, "Карточка не найдена")
            val preview = renewal(l, json())
            l.put("period_ends_at", preview.getString("new_period_ends_at")).put("status", "active")
            ok(renewal(l, json()))
        }
        post("$BASE/listings/{id}/report") { p ->
            find(p) ?: return@post fail(404, "Карточка не найдена")
            reports += json().put("listing_id", p.getValue("id").toInt()).put("user_id", user())
            ok(obj("ok" to true))
        }
        get("$BASE/moderation/me") {
            val isModerator = user() in moderators
            ok(obj("user_id" to user(), "is_moderator" to isModerator, "can_approve" to isModerator, "is_admin" to isModerator))
        }
        get("$BASE/moderation/listings") {
            if (user() !in moderators) return@get fail(403, "Нет доступа")
            ok(obj("items" to listings.filter { it.getString("status") == (query["status"] ?: "on_moderation") }.map { author(view(it, 0)) }))
        }
        get("$BASE/moderation/listings/{id}") { p ->
            if (user() !in moderators) return@get fail(403, "Нет доступа")
            find(p)?.let { ok(author(view(it, 0))) } ?: fail(404, "Карточка не найдена")
        }
        post("$BASE/moderation/listings/{id}/approve") { p ->
            val l = moderated(p) ?: return@post fail(404, "Карточка не найдена")
            val today = LocalDate.now()
            l.put("status", "active").put("approval_state", "approved").put("period_starts_at", today.toString())
                .put("period_ends_at", today.plusDays(l.optLong("duration_days_snapshot", 30)).toString())
            ok(obj("ok" to true))
        }
        post("$BASE/moderation/listings/{id}/reject") { p ->
            val l = moderated(p) ?: return@post fail(404, "Карточка не найдена")
            val comment = json().optString("moderation_comment").trim()
            if (comment.isEmpty()) return@post fail(422, "Укажите причину")
            l.put("status", "draft").put("approval_state", "rejected").put("moderation_comment", comment)
            ok(obj("ok" to true))
        }
        post("$BASE/moderation/listings/{id}/changes/{action}") { p ->
            if (user() !in moderators) return@post fail(403, "Нет доступа")
            val l = find(p) ?: return@post fail(404, "Карточка не найдена")
            val pending = l.optJSONObject("pending_changes") ?: return@post fail(409, "Изменений нет")
            if (p["action"] == "approve") pending.keys().forEach { l.put(it, pending.get(it)) }
            else l.put("moderation_comment", json().optString("moderation_comment"))
            l.remove("pending_changes")
            ok(obj("ok" to true))
        }
    }

    private fun Call.user(): Int = (query["user_id"] ?: headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value)?.toIntOrNull() ?: 0
    private fun find(p: Map<String, String>) = listings.firstOrNull { it.getInt("id").toString() == p["id"] }
    private fun owns(l: JSONObject, user: Int) = user > 0 && l.getInt("owner_user_id") == user
    private fun Call.own(p: Map<String, String>) = find(p)?.takeIf { owns(it, user()) }
    private fun Call.moderated(p: Map<String, String>) = find(p)?.takeIf { user() in moderators && it.getString("status") == "on_moderation" }

    private fun Call.switch(p: Map<String, String>, from: String, to: String): Reply {
        val l = own(p) ?: return fail(404, "Карточка не найдена")
        if (l.getString("status") != from) return fail(409, "Действие недоступно")
        return ok(view(l.put("status", to), user()))
    }

    /** Keeps the file part [field] of a multipart upload and answers its address, or null without one. */
    private fun store(call: Call, field: String): String? {
        // ISO-8859-1 maps each byte to one char, so the file part is cut out byte for byte.
        val raw = String(call.bytes, Charsets.ISO_8859_1)
        val boundary = call.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
        val part = Regex("name=\"$field\"; filename=\"[^\"]*\"\r\nContent-Type: image/[^\r]*\r\n\r\n").find(raw) ?: return null
        val end = raw.indexOf("\r\n--$boundary", part.range.last).takeIf { boundary.isNotEmpty() && it >= 0 } ?: return null
        val name = "${media.size + 1}.jpg"
        media[name] = raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1)
        return "https://directory-api.example/media/$name"
    }

    private fun renewal(l: JSONObject, body: JSONObject): JSONObject {
        val tariff = tariffs.firstOrNull { it.getInt("id") == body.optInt("tariff_id") }
            ?: tariffs.firstOrNull { it.getString("name") == l.optString("owner_tariff_name") } ?: tariffs.first()
        val ends = l.optString("period_ends_at").ifBlank { null }?.let(LocalDate::parse)?.takeIf { it.isAfter(LocalDate.now()) } ?: LocalDate.now()
        // Since this stub keeps no crystal balances, every renewal preview reports enough_tokens
        // as true and charge_source as user_tokens, and /renew moves period_ends_at without taking
        // the price it shows. The real server keeps those balances, as the note at the top
        // implies, so a renewal that would fail there for lack of tokens still succeeds here.
        return obj("listing_id" to l.getInt("id"), "subscription_id" to l.getInt("id"), "tariff_id" to tariff.getInt("id"), "tariff_name" to tariff.getString("name"),
            "duration_days" to tariff.getInt("duration_days"), "price" to tariff.getInt("price"), "charge_source" to "user_tokens", "enough_tokens" to true,
            "period_ends_at" to l.opt("period_ends_at"), "new_period_ends_at" to ends.plusDays(tariff.getLong("duration_days")).toString(),
            "days_left" to ChronoUnit.DAYS.between(LocalDate.now(), ends), "available_tariffs" to tariffs)
    }

    /** A listing as [user] sees it: is_owned, the owner's statistics and period, category names. */
    private fun view(l: JSONObject, user: Int): JSONObject {
        val v = JSONObject(l.toString())
        val owned = owns(l, user)
        v.put("is_owned", owned)
        categories.firstOrNull { it.getInt("id") == l.optInt("category_id") }?.let { v.put("directory_category", obj("name" to it.getString("name"))) }
        subcategories.firstOrNull { it.getInt("id") == l.optInt("subcategory_id") }?.let { v.put("directory_subcategory", obj("name" to it.getString("name"))) }
        l.optString("period_ends_at").ifBlank { null }?.let { ends ->
            v.put("directory_subscription", JSONArray().put(obj("ends_at" to ends, "status" to l.getString("status"))))
            v.put("owner_period_starts_at", l.opt("period_starts_at")).put("owner_period_ends_at", ends)
                .put("owner_days_left", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(ends)))
                .put("can_renew", owned)
        }
        if (owned) {
            val views = l.optInt("views")
            val unique = (l.optJSONArray("viewers")?.let { a -> (0 until a.length()).map { a.get(it) }.toSet().size }) ?: 0
            v.put("owner_analytics", obj("views_today" to views, "views_week" to views, "views_total" to views, "unique_views_today" to unique,
                "unique_views_week" to unique, "unique_views_total" to unique, "call_clicks_today" to l.optInt("call_clicks"),
                "call_clicks_week" to l.optInt("call_clicks"), "call_clicks_total" to l.optInt("call_clicks")))
        }
        return v
    }

    /** A listing as the moderators see it: with its owner's name and, when placed by one, the organization. */
    private fun author(v: JSONObject): JSONObject {
        val owner = v.getInt("owner_user_id")
        AuthBackend.current?.user(owner)?.let { v.put("user_directory_listing_owner_user_idTouser", obj("last_name" to it.optString("last_name"), "first_name" to it.optString("first_name"))) }
        AuthBackend.current?.organizationsOf(owner)?.firstOrNull { it.getInt("id") == v.optInt("organization_id") }?.let { v.put("organization", obj("name" to it.getString("name"))) }
        return v
    }

    private companion object {
        const val BASE = "/api/mobile/directory"
        val EDITABLE = listOf("title", "description", "phone", "telegram", "whatsapp", "address", "working_hours", "website",
            "category_id", "subcategory_id", "placement_type", "organization_id", "logo_url")
    }
}
