/*
 * Stands in for the courier server https://courier-backend.example/api/mobile/courier
 * (CourierMobileApi): courier profiles and their line, verification and its moderation, pickup
 * points and zones (a partner restaurant's price by pickup time and its pre-check), customers' delivery requests, offers to couriers, jobs and their status steps,
 * news, tasks, city chat, request chats, shifts, dispatch. Seeded from seed.json ("courier_points",
 * "courier_zones", "courier_news", "courier_tasks", "courier_staff", "courier_work_modes": what no user could create
 * from the app), then kept in memory: ids are assigned here and every request changes the store
 * (a task's progress is the courier's delivered jobs in its current period; a courier works in the city's mode). The user is the
 * x-user-id header. A request created by a customer is refused when the customer's crystals (AuthBackend's
 * balance) fall short of its price, else its price is taken from them (a customer's cancel gives it back but the fee the
 * cancel rule keeps) and it is offered to every approved online courier of the point's city whose zones fit; the first
 * to accept gets the job, the others' offers end. A planned request waits for its dispatch window
 * (checked whenever the store is read, as the server's schedule would); each stage reaches the customer
 * as an AuthBackend notification linking to the delivery's public code, and the food order it carries as its delivery status.
 * The schedule asks a photo check at a courier's first going on line of the day; a delivery's cash is owed to the point.
 * Masked order calls (/order-calls) are kept as sessions; no phone call is placed. The partner
 * cabinet's /partner paths on this host are PartnerBackend's.
 */
package com.selnenix.vl.stubs.backend

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class CourierBackend(seed: JSONObject) : Area("courier-backend.example") {
    private val cities = seed.getJSONArray("service_cities").objects()
    /** The pickup points; a test may set a point's "timezone" to try a city day that has hours left. */
    val points = seed.optJSONArray("courier_points")?.objects().orEmpty()
    private val zones = seed.optJSONArray("courier_zones")?.objects().orEmpty()
    private val news = seed.optJSONArray("courier_news")?.objects().orEmpty().mapIndexed { i, n -> JSONObject(n.toString()).put("id", i + 1) }
    private val tasks = seed.optJSONArray("courier_tasks")?.objects().orEmpty().mapIndexed { i, t -> JSONObject(t.toString()).put("id", i + 1) }
    private val errandCities = seed.optJSONObject("errand_tariffs")?.keys()?.asSequence()?.toSet().orEmpty()
    /** How each city's couriers get their work (by slug); a city not listed works through offers alone. */
    private val workModes = seed.optJSONObject("courier_work_modes") ?: JSONObject()
    private val staff = seed.optJSONArray("courier_staff")?.objects().orEmpty().associateBy { it.getInt("user_id") }
    private val newsRead = mutableSetOf<Pair<Int, Int>>()
    val profiles = mutableMapOf<Int, JSONObject>()
    val verifications = mutableMapOf<Int, JSONObject>()
    private val store = mutableListOf<JSONObject>()
    /** Every request; reading them first moves the planned ones whose dispatch time has come, as the server's schedule does. */
    val requests: MutableList<JSONObject> get() = store.also { dispatchDue() }
    val offers = mutableListOf<JSONObject>()
    val chatMessages = mutableListOf<JSONObject>()
    val requestChats = mutableListOf<JSONObject>()
    val locations = mutableListOf<JSONObject>()
    val shifts = mutableListOf<JSONObject>()
    val shareLinkOpens = mutableListOf<String>()
    /** Photo checks: the server's schedule assigns them ([requirePhotoCheck], at the day's first going on line), a dispatcher's reject assigns the next. */
    val photoChecks = mutableListOf<JSONObject>()
    val callSessions = mutableListOf<JSONObject>()
    private val chatRead = mutableMapOf<Int, Int>()
    private val chatPush = mutableMapOf<Int, Boolean>()
    private val photos = mutableMapOf<String, ByteArray>()
    private var nextId = 1

    init {
        current = this
        // ── Profile and line ──
        get("$BASE/profile") { ok(obj("profile" to profiles[user()]?.let(::profileJson))) }
        route("PUT", "$BASE/profile") {
            val body = json()
            if (body.optJSONArray("delivery_zone_ids")?.length() == 0) return@route fail(422, "At least one delivery zone must be selected")
            val p = profileOf(user())
            PROFILE_FIELDS.filter { body.has(it) }.forEach { p.put(it, body.get(it)) }
            body.optJSONArray("delivery_zone_ids")?.let { p.put("zone_ids", it) }
            ok(profileJson(touch(p)))
        }
        post("$BASE/online") {
            val p = profiles[user()] ?: return@post fail(404, "Профиль курьера не найден")
            val online = json().getBoolean("is_online")
            if (online && p.getString("status") != "approved") return@post fail(403, "Профиль курьера ещё не одобрен")
            if (online && zoneIds(p).isEmpty()) return@post fail(422, "At least one delivery zone must be selected")
            val check = photoCheckOf(user()).getString("status")
            if (online && check != "ok") return@post Reply(409, obj("message" to "Пройдите фотоконтроль", "code" to if (check == "pending_review") "COURIER_PHOTO_CHECK_PENDING" else "COURIER_PHOTO_CHECK_REQUIRED").toString())
            if (online && !p.optBoolean("is_online")) {
                p.put("last_online_at", now()).put("is_online", true)
                shifts += obj("id" to nextId++, "courier_user_id" to user(), "started_at" to now(), "is_active" to true, "jobs_completed" to 0, "shift_reward_tokens" to 0, "offers_received" to 0, "offers_accepted" to 0, "offers_declined" to 0)
                // The schedule asks for a photo check at the courier's first going on line of the city's day, due within its time limit.
                val zone = zoneOf(cityOf(user()))
                if (photoChecks.none { it.getInt("courier_user_id") == user() && OffsetDateTime.parse(it.getString("requested_at")).atZoneSameInstant(zone).toLocalDate() == LocalDate.now(zone) }) requirePhotoCheck(user(), "shift_start")
                requests.filter { it.getString("status") in OPEN }.forEach { offerTo(it, p) }
            }
            if (!online) shifts.filter { it.getInt("courier_user_id") == user() && it.getBoolean("is_active") }.forEach { it.put("is_active", false).put("ended_at", now()).put("close_reason", "offline") }
            ok(profileJson(touch(p.put("is_online", online))))
        }
        get("$BASE/zones/boundaries") { ok(obj("items" to zones.filter { it.getInt("service_city_id") == cityOf(user()) }.map { obj("id" to it.getInt("id"), "boundary_geojson" to it.optString("boundary_geojson")) })) }
        get("$BASE/load-timeline") {
            val city = cityOf(user())
            // The city's day and hours: created_at is kept in UTC.
            val zone = zoneOf(city)
            val local = { r: JSONObject -> OffsetDateTime.parse(r.getString("created_at")).atZoneSameInstant(zone) }
            val today = requests.filter { local(it).toLocalDate() == LocalDate.now(zone) && pointOf(it).getInt("service_city_id") == city }
            val items = (0 until 24).map { h ->
                val count = today.count { local(it).hour == h }
                obj("hour_end" to h + 1, "interval_start_hour" to h, "interval_end_hour" to h + 1, "count" to count, "average" to count.toDouble(), "rounded_average" to count)
            }
            ok(obj("days" to 1, "date_from" to LocalDate.now(zone).toString(), "date_to" to LocalDate.now(zone).toString(), "service_city_id" to city, "max_average" to (items.maxOfOrNull { it.getDouble("average") } ?: 0.0), "items" to items))
        }
        post("$BASE/location") { json().getJSONArray("points").objects().forEach { locations += it.put("user_id", user()) }; ok(obj("accepted" to json().getJSONArray("points").length())) }
        route("PUT", "$BASE/settings/sbp") { settings("sbp_phone", "sbp_bank_name") }
        route("PUT", "$BASE/settings/transport") { settings("bicycle_model", "car_brand", "car_model", "car_license_plate") }
        route("PUT", "$BASE/settings/notifications") { settings("urgent_offline_push_enabled") }
        route("PUT", "$BASE/settings/courier-type") {
            val type = json().getString("courier_type")
            if (type !in TYPES) return@route fail(422, "Неизвестный тип курьера")
            settings("courier_type").also { profiles[user()]?.put("transport_type", type) }
        }
        // ── News, tasks, shifts ──
        get("$BASE/news") {
            val all = news.map { newsJson(it, user()) }
            val limit = query["limit"]?.toInt() ?: 100
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("items" to all.drop(offset).take(limit), "total" to all.size, "unread" to all.count { !it.getBoolean("is_read") }, "limit" to limit, "offset" to offset))
        }
        get("$BASE/news/{id}") { p -> news.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }?.let { ok(newsJson(it, user())) } ?: fail(404, "Новость не найдена") }
        post("$BASE/news/{id}/read") { p ->
            val item = news.firstOrNull { it.getInt("id") == p.getValue("id").toInt() } ?: return@post fail(404, "Новость не найдена")
            newsRead += user() to item.getInt("id")
            ok(newsJson(item, user()))
        }
        get("$BASE/tasks") { val items = tasks.map { task(it, user()) }; ok(obj("items" to items, "total" to items.size, "limit" to (query["limit"]?.toInt() ?: 100), "offset" to 0)) }
        get("$BASE/tasks/{id}") { p -> tasks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }?.let { ok(task(it, user())) } ?: fail(404, "Задача не найдена") }
        get("$BASE/shifts") {
            val month = query["month"] ?: LocalDate.now().toString().take(7)
            val mine = shifts.filter { it.getInt("courier_user_id") == user() && it.getString("started_at").startsWith(month) }.reversed()
            val total = mine.sumOf { it.getInt("shift_reward_tokens") }
            ok(obj("items" to mine.map { JSONObject(it.toString()).put("payout_status", "pending") }, "total" to mine.size, "limit" to (query["limit"]?.toInt() ?: 200), "offset" to 0,
                "summary" to obj("total_reward_tokens" to total, "unpaid_reward_tokens" to total, "shifts_count" to mine.size, "unpaid_shifts_count" to mine.size)))
        }
        // ── City chat ──
        get("$BASE/city-chat") {
            val city = cityOf(user())
            val all = chatMessages.filter { it.getInt("service_city_id") == city }
            val before = query["before_id"]?.toInt()
            val page = all.filter { before == null || it.getInt("id") < before }.takeLast(query["limit"]?.toInt() ?: 40)
            ok(obj("service_city_id" to city, "service_city_name" to cities.firstOrNull { it.getInt("id") == city }?.getString("name"),
                "participant_count" to profiles.values.count { it.optInt("service_city_id") == city }, "online_count" to profiles.values.count { it.optInt("service_city_id") == city && it.optBoolean("is_online") },
                "typing_user_names" to JSONArray(), "unread_count" to all.count { it.getInt("id") > (chatRead[user()] ?: 0) && it.getInt("sender_user_id") != user() },
                "last_message_id" to all.lastOrNull()?.getInt("id"), "last_read_message_id" to chatRead[user()], "push_enabled" to (chatPush[user()] ?: true),
                "total" to all.size, "limit" to (query["limit"]?.toInt() ?: 40), "before_id" to before,
                "messages" to page.map { JSONObject(it.toString()).put("is_mine", it.getInt("sender_user_id") == user()) }))
        }
        post("$BASE/city-chat/messages") {
            val body = json()
            if (body.optString("text").isBlank() && !body.has("photo_url")) return@post fail(422, "Пустое сообщение")
            val message = obj("id" to nextId++, "service_city_id" to cityOf(user()), "sender_user_id" to user(), "sender_name" to "Курьер #${user()}",
                "text" to body.optString("text"), "photo_url" to body.opt("photo_url"), "photo_mime" to body.opt("photo_mime"), "read_by_count" to 0, "created_at" to now())
            chatMessages += message
            chatRead[user()] = message.getInt("id")
            ok(JSONObject(message.toString()).put("is_mine", true))
        }
        post("$BASE/city-chat/photos") {
            val file = filePart(this) ?: return@post fail(422, "Нет файла")
            val url = "https://courier-backend.example$BASE/files/${nextId++}.jpg"
            photos[url] = file.second
            ok(obj("photo_url" to url, "photo_mime" to "image/jpeg", "photo_size_bytes" to file.second.size))
        }
        get("$BASE/files/{name}") { p -> photos["https://courier-backend.example$BASE/files/${p["name"]}"]?.let { Reply(200, "", bytes = it) } ?: fail(404, "Файл не найден") }
        post("$BASE/city-chat/read") { chatRead[user()] = maxOf(chatRead[user()] ?: 0, json().getInt("last_message_id")); ok(obj("ok" to true)) }
        post("$BASE/city-chat/typing") { ok(obj("ok" to true)) }
        post("$BASE/city-chat/presence") { ok(obj("ok" to true)) }
        route("PUT", "$BASE/city-chat/settings") {
            chatPush[user()] = json().getBoolean("push_enabled")
            ok(obj("service_city_id" to cityOf(user()), "push_enabled" to chatPush[user()], "last_read_message_id" to chatRead[user()]))
        }
        // ── Jobs and offers ──
        get("$BASE/jobs") {
            val status = query["status"] ?: "all"
            val mine = requests.filter { it.optInt("accepted_courier_user_id") == user() && (status == "all" || it.getString("status") == status) }.reversed()
            page(mine.map(::detail))
        }
        get("$BASE/stats") {
            val done = requests.filter { it.optInt("accepted_courier_user_id") == user() && it.getString("status") == "delivered" }
            val reviewed = done.filter { it.has("customer_review") }.reversed()
            val ratings = reviewed.map { it.getJSONObject("customer_review").getInt("rating") }
            ok(obj("rating_avg" to ratings.takeIf { it.isNotEmpty() }?.average(), "rating_count" to ratings.size,
                "breakdown" to JSONObject(ratings.groupingBy { it.toString() }.eachCount()), "delivered_count" to done.size, "paid_out_tokens" to 0,
                "pending_payout_tokens" to done.sumOf { it.getInt("courier_reward_tokens") }, "experience_points" to (profiles[user()]?.optInt("experience_points") ?: 0),
                "reviews" to reviewed.map { JSONObject(it.getJSONObject("customer_review").toString()).put("request_id", it.getInt("id")).put("public_code", it.opt("public_code"))
                    .put("author_name", "Клиент #${it.getInt("customer_user_id")}") }))
        }
        get("$BASE/jobs/current") { ok(obj("job" to requests.firstOrNull { it.optInt("accepted_courier_user_id") == user() && it.getString("status") in ACTIVE }?.let(::detail))) }
        get("$BASE/jobs/{id}") { p -> job(p)?.let { ok(detail(it)) } ?: fail(404, "Доставка не найдена") }
        post("$BASE/jobs/{id}/status") { p ->
            val r = job(p) ?: return@post fail(404, "Доставка не найдена")
            val to = json().getString("status")
            val from = STEPS.indexOf(r.getString("status"))
            if (from < 0 || STEPS.indexOf(to) <= from) return@post fail(409, "Нельзя перейти из статуса «${r.getString("status")}» в «$to»")
            json().optString("pickup_note").takeIf { it.isNotBlank() }?.let { r.put("operator_comment", it) }
            step(r, to, user())
            if (to == "delivered") delivered(r)
            ok(detail(r))
        }
        post("$BASE/jobs/{id}/customer-payment/cash-handover") { p ->
            val r = job(p) ?: return@post fail(404, "Доставка не найдена")
            val payment = r.optJSONObject("customer_payment")?.takeIf { it.optString("status") == "cash_handover_pending" } ?: return@post fail(409, "Нет наличных для передачи")
            payment.put("status", "cash_handed_over").put("cash_handed_over_at", now())
            ok(detail(r))
        }
        get("$BASE/jobs/{id}/transfer-candidates") { p ->
            val r = job(p) ?: return@get fail(404, "Доставка не найдена")
            val items = profiles.values.filter { it.getInt("user_id") != user() && it.optBoolean("is_online") && it.optInt("service_city_id") == pointOf(r).getInt("service_city_id") }
                .map { obj("user_id" to it.getInt("user_id"), "profile_id" to it.getInt("id"), "name" to "Курьер #${it.getInt("user_id")}", "courier_type" to it.opt("courier_type"),
                    "experience_points" to it.optInt("experience_points"), "active_requests_count" to requests.count { q -> q.optInt("accepted_courier_user_id") == it.getInt("user_id") && q.getString("status") in ACTIVE }) }
            ok(obj("items" to items, "total" to items.size, "transfer_xp_penalty" to TRANSFER_XP))
        }
        post("$BASE/jobs/{id}/transfer") { p ->
            val r = job(p) ?: return@post fail(404, "Доставка не найдена")
            val to = profiles[json().getInt("to_user_id")]?.takeIf { it.optBoolean("is_online") } ?: return@post fail(422, "Курьер недоступен")
            profiles[user()]?.let { it.put("experience_points", (it.optInt("experience_points") - TRANSFER_XP).coerceAtLeast(0)) }
            r.put("accepted_courier_user_id", to.getInt("user_id"))
            event(r, r.getString("status"), r.getString("status"), user(), "Передана курьеру #${to.getInt("user_id")}")
            ok(detail(r))
        }
        get("$BASE/offers/{id}") { p -> offerOf(p)?.let { ok(offerJson(it)) } ?: fail(404, "Предложение не найдено") }
        post("$BASE/offers/{id}/accept") { p ->
            val offer = offerOf(p) ?: return@post fail(404, "Предложение не найдено")
            val r = request(offer.getInt("request_id"))!!
            if (offer.getString("status") !in setOf("sent", "viewed")) return@post fail(409, "Предложение уже неактуально")
            if (r.getString("status") !in OPEN) return@post fail(409, "Заявку уже принял другой курьер")
            offer.put("status", "accepted").put("accepted_at", now())
            offers.filter { it.getInt("request_id") == r.getInt("id") && it !== offer && it.getString("status") in setOf("sent", "viewed") }.forEach { it.put("status", "taken_by_other") }
            r.put("accepted_courier_user_id", user()).put("accepted_at", now())
            step(r, "accepted", user())
            shift(user())?.let { it.put("offers_accepted", it.getInt("offers_accepted") + 1) }
            ok(offerJson(offer))
        }
        post("$BASE/offers/{id}/decline") { p ->
            val offer = offerOf(p) ?: return@post fail(404, "Предложение не найдено")
            if (offer.getString("status") !in setOf("sent", "viewed")) return@post fail(409, "Предложение уже неактуально")
            offer.put("status", "declined").put("declined_at", now())
            shift(user())?.let { it.put("offers_declined", it.getInt("offers_declined") + 1) }
            ok(offerJson(offer))
        }
        get("$BASE/planned-requests") { page(requests.filter { it.getString("status") in OPEN + WAITING && isPlanned(it) }.map { planned(it) }) }
        get("$BASE/planned-requests/{id}") { p -> request(p.getValue("id").toInt())?.let { ok(planned(it)) } ?: fail(404, "Заявка не найдена") }
        post("$BASE/planned-requests/{id}/volunteer") { p -> volunteer(p, true) }
        route("DELETE", "$BASE/planned-requests/{id}/volunteer") { p -> volunteer(p, false) }
        // ── Photo control ──
        get("$BASE/photo-check") { ok(photoCheckOf(user())) }
        post("$BASE/photo-check/{id}/files") { p ->
            val check = photoChecks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() && it.getInt("courier_user_id") == user() } ?: return@post fail(404, "Фотоконтроль не найден")
            if (check.getString("status") != "required") return@post fail(409, "Фотоконтроль уже отправлен")
            val file = filePart(this) ?: return@post fail(422, "Нет файла")
            val step = file.first["step"]?.takeIf { check.getJSONArray("required_steps").let { a -> it in (0 until a.length()).map(a::getString) } } ?: return@post fail(422, "Неизвестный шаг")
            val url = "https://courier-backend.example$BASE/files/${nextId}.jpg"
            photos[url] = file.second
            check.put("files", JSONArray(check.getJSONArray("files").objects().filter { it.getString("step") != step } + obj("id" to nextId++, "step" to step, "view_url" to url)))
            ok(obj("check_id" to check.getInt("id"), "status" to "required", "uploaded_steps" to JSONArray(check.getJSONArray("files").objects().map { it.getString("step") })))
        }
        post("$BASE/photo-check/{id}/submit") { p ->
            val check = photoChecks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() && it.getInt("courier_user_id") == user() } ?: return@post fail(404, "Фотоконтроль не найден")
            if (check.getString("status") != "required") return@post fail(409, "Фотоконтроль уже отправлен")
            if (check.getJSONArray("files").length() < check.getJSONArray("required_steps").length()) return@post fail(422, "Сделайте все фото")
            check.put("status", "pending_review").put("submitted_at", now())
            ok(obj("check_id" to check.getInt("id"), "status" to "pending_review", "submitted_at" to check.getString("submitted_at")))
        }
        // ── Verification and moderation ──
        get("$BASE/verification/me") { ok(me(user())) }
        route("PUT", "$BASE/verification/draft") {
            val v = verificationOf(user())
            if (v.getString("status") == "pending_review") return@route fail(409, "Заявка уже на проверке")
            val body = json()
            VERIFICATION_FIELDS.forEach { if (body.has(it)) v.put(it, body.get(it)) }
            body.optString("service_city_name").takeIf { it.isNotBlank() }?.let { v.put("city", it) }
            if (body.optBoolean("rules_accepted")) v.put("rules_accepted_at", now())
            ok(me(user()))
        }
        post("$BASE/verification/submit") { submit(false) }
        post("$BASE/verification/resubmit") { submit(true) }
        post("$BASE/verification/files") {
            val file = filePart(this) ?: return@post fail(422, "Нет файла")
            val type = file.first["file_type"] ?: return@post fail(422, "Не указан тип документа")
            val url = "https://courier-backend.example$BASE/files/${nextId}.jpg"
            photos[url] = file.second
            val files = verificationOf(user()).getJSONArray("files")
            val kept = files.objects().filter { it.getString("file_type") != type }
            verificationOf(user()).put("files", JSONArray(kept + obj("id" to nextId++, "file_type" to type, "file_url" to url, "view_url" to url, "moderation_view_url" to url, "mime_type" to "image/jpeg", "size_bytes" to file.second.size, "uploaded_at" to now())))
            ok(me(user()))
        }
        route("DELETE", "$BASE/verification/files/{type}") { p ->
            val v = verificationOf(user())
            v.put("files", JSONArray(v.getJSONArray("files").objects().filter { it.getString("file_type") != p["type"] }))
            ok(me(user()))
        }
        get("$BASE/moderation/access") { ok(access(user())) }
        get("$BASE/moderation/verifications") {
            if (!access(user()).getBoolean("is_moderator")) return@get fail(403, "Нет доступа")
            val items = verifications.values.filter { query["status"] == null || it.getString("status") == query["status"] }.map { obj("request" to it, "user" to obj("id" to it.getInt("user_id"), "name" to "Курьер #${it.getInt("user_id")}")) }
            ok(obj("items" to items, "total" to items.size, "limit" to (query["limit"]?.toInt() ?: 100), "offset" to 0))
        }
        get("$BASE/moderation/verifications/{id}") { p -> moderated(p)?.let { ok(moderationItem(it)) } ?: fail(404, "Заявка не найдена") }
        post("$BASE/moderation/verifications/{id}/{action}") { p ->
            if (!access(user()).getBoolean("can_approve")) return@post fail(403, "Нет права решать заявки")
            val v = moderated(p) ?: return@post fail(404, "Заявка не найдена")
            val comment = json().optString("comment").takeIf { it.isNotBlank() }
            val status = when (p["action"]) { "approve" -> "approved"; "needs-fix" -> "needs_fix"; "reject" -> "rejected"; else -> return@post fail(404, "Нет такого решения") }
            if (status != "approved" && comment == null) return@post fail(422, "Укажите комментарий")
            v.put("status", status).put("reviewed_at", now()).put("reviewed_by_user_id", user()).put("moderator_comment", comment)
            v.put("audit", JSONArray(v.getJSONArray("audit").objects() + obj("id" to nextId++, "action" to status, "comment" to comment, "created_at" to now(), "actor_user_id" to user())))
            val profile = profileOf(v.getInt("user_id"))
            VERIFICATION_FIELDS.filter { v.has(it) }.forEach { profile.put(it, v.get(it)) }
            profile.put("city", v.opt("city")).put("service_city_id", cities.firstOrNull { it.getString("name") == v.optString("city") }?.getInt("id") ?: 1)
            profile.put("work_mode", workMode(profile.getInt("service_city_id")))
            profile.put("status", if (status == "approved") "approved" else if (status == "rejected") "blocked" else "draft").put("moderator_comment", comment)
            if (status == "approved") profile.put("approved_at", now()).put("approved_by_user_id", user())
            ok(moderationItem(v))
        }
        // ── Dispatch ──
        get("$BASE/dispatch/summary") { dispatcher { ok(obj("volunteers" to requests.count { it.has("volunteers") && it.getJSONArray("volunteers").length() > 0 && it.getString("status") in OPEN + WAITING }, "planned" to requests.count { isPlanned(it) && it.getString("status") in OPEN + WAITING }, "photo_checks" to photoChecks.count { it.getString("status") == "pending_review" })) } }
        get("$BASE/dispatch/requests") {
            dispatcher {
                val items = requests.filter { it.getString("status") in OPEN + WAITING && if (query["kind"] == "volunteers") (it.optJSONArray("volunteers")?.length() ?: 0) > 0 else isPlanned(it) }
                    .map { obj("request" to detail(it), "volunteers_count" to (it.optJSONArray("volunteers")?.length() ?: 0)) }
                ok(obj("items" to items, "total" to items.size))
            }
        }
        get("$BASE/dispatch/requests/{id}") { p -> dispatcher { request(p.getValue("id").toInt())?.let { ok(dispatchDetail(it)) } ?: fail(404, "Заявка не найдена") } }
        get("$BASE/dispatch/requests/{id}/candidates") { p ->
            dispatcher {
                val r = request(p.getValue("id").toInt()) ?: return@dispatcher fail(404, "Заявка не найдена")
                val q = query["query"].orEmpty().trim()
                ok(obj("items" to profiles.values.filter { it.getString("status") == "approved" && (query["show_all"] == "true" || it.optBoolean("is_online")) && ("Курьер #${it.getInt("user_id")}".contains(q, true)) }.map { dispatchCourier(it, r) }))
            }
        }
        post("$BASE/dispatch/requests/{id}/assign") { p ->
            dispatcher {
                val r = request(p.getValue("id").toInt())?.takeIf { it.getString("status") in OPEN + WAITING } ?: return@dispatcher fail(409, "Заявку уже нельзя назначить")
                val courier = profiles[json().getInt("courier_user_id")]?.takeIf { it.getString("status") == "approved" } ?: return@dispatcher fail(422, "Курьер не найден")
                r.put("accepted_courier_user_id", courier.getInt("user_id")).put("accepted_at", now())
                offers.filter { it.getInt("request_id") == r.getInt("id") && it.getString("status") in setOf("sent", "viewed") }.forEach { it.put("status", "taken_by_other") }
                step(r, "accepted", user())
                ok(dispatchDetail(r))
            }
        }
        get("$BASE/dispatch/photo-checks") { dispatcher { ok(obj("items" to photoChecks.filter { it.getString("status") == "pending_review" }.map(::photoCheckReview))) } }
        get("$BASE/dispatch/photo-checks/{id}") { p -> dispatcher { photoChecks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }?.let { ok(photoCheckReview(it)) } ?: fail(404, "Фотоконтроль не найден") } }
        post("$BASE/dispatch/photo-checks/{id}/{action}") { p ->
            dispatcher {
                val check = photoChecks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() } ?: return@dispatcher fail(404, "Фотоконтроль не найден")
                if (check.getString("status") != "pending_review") return@dispatcher fail(409, "Фотоконтроль уже проверен")
                val reason = json().optString("reason").trim()
                when (p["action"]) {
                    "approve" -> check.put("status", "approved")
                    "reject" -> if (reason.length < 3) return@dispatcher fail(422, "Укажите причину") else check.put("status", "rejected").put("reject_reason", reason)
                    else -> return@dispatcher fail(404, "Нет такого решения")
                }
                check.put("reviewed_at", now()).put("reviewed_by_user_id", user())
                if (check.getString("status") == "rejected") requirePhotoCheck(check.getInt("courier_user_id"), "repeat")
                ok(photoCheckReview(check))
            }
        }
        // ── Customer: points and requests ──
        get("$BASE/points") { ok(obj("items" to points.map(::pointJson), "total" to points.size)) }
        get("$BASE/points/{id}") { p -> point(p)?.let { ok(pointJson(it)) } ?: fail(404, "Точка не найдена") }
        get("$BASE/points/{id}/zones") { p ->
            val point = point(p) ?: return@get fail(404, "Точка не найдена")
            val items = zones.filter { it.getInt("service_city_id") == point.getInt("service_city_id") }.map { zoneJson(it, point) }
            ok(obj("point_id" to point.getInt("id"), "base_price_tokens" to point.getInt("price_tokens"), "scheduled_for" to query["scheduled_for"], "items" to items,
                "service_city_timezone" to city(point).getString("timezone")))
        }
        get("$BASE/points/{id}/price-schedule") { p ->
            val point = point(p)?.takeIf { it.optBoolean("external_order_enabled") } ?: return@get fail(404, "Точка не найдена")
            val toDoor = query["to_door"] == "true"
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            // Whole-hour intervals of the city day from the earliest pickup, each with its price.
            val dayEnd = now.atZone(tz(point)).toLocalDate().plusDays(1).atStartOfDay(tz(point)).toInstant()
            val starts = generateSequence(earliestPickup(point)) { it.atZone(tz(point)).truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant() }.takeWhile { it < dayEnd }.toList()
            val intervals = starts.mapIndexed { i, start ->
                val price = externalPrice(point, start, toDoor)
                obj("start_at" to start.toString(), "end_at" to (starts.getOrNull(i + 1) ?: dayEnd).toString(), "price_tokens" to price,
                    "base_price_tokens" to if (toDoor) price - DOOR_SURCHARGE else null)
            }
            val balance = AuthBackend.current?.tokens(user()) ?: 0
            val prices = intervals.map { it.getInt("price_tokens") }
            val wallet = obj("status" to "known", "balance_tokens" to balance, "minimum_price_tokens" to prices.minOrNull(),
                "shortfall_tokens" to prices.minOrNull()?.let { maxOf(0, it - balance) }, "can_afford_any_interval" to prices.minOrNull()?.let { balance >= it },
                "can_afford_all_intervals" to if (prices.isEmpty()) null else prices.all { balance >= it })
            ok(obj("point_id" to point.getInt("id"), "timezone" to tz(point).id, "server_now" to now.toString(), "valid_until" to now.plusSeconds(600).toString(),
                "availability_status" to if (intervals.isEmpty()) "unavailable" else "available", "reason" to if (intervals.isEmpty()) "NO_SAME_DAY_PICKUP" else null,
                "available_from" to intervals.firstOrNull()?.getString("start_at"), "available_until" to intervals.lastOrNull()?.getString("end_at"),
                "intervals" to JSONArray(intervals), "wallet_status" to wallet, "door_delivery" to doorDelivery(toDoor)))
        }
        post("$BASE/points/{id}/preflight") { p ->
            val point = point(p)?.takeIf { it.optBoolean("external_order_enabled") } ?: return@post fail(404, "Точка не найдена")
            val body = json()
            val at = Instant.parse(body.getString("scheduled_for"))
            val toDoor = body.optBoolean("delivery_to_door")
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            val dayEnd = now.atZone(tz(point)).toLocalDate().plusDays(1).atStartOfDay(tz(point)).toInstant()
            val price = externalPrice(point, at, toDoor)
            val code = when {
                at < earliestPickup(point) -> "PICKUP_TOO_EARLY"
                at >= dayEnd -> "NO_SAME_DAY_PICKUP"
                (AuthBackend.current?.tokens(user()) ?: 0) < price -> "INSUFFICIENT_BALANCE"
                else -> null
            }
            ok(obj("available" to (code == null), "code" to code, "scheduled_for" to at.toString(), "server_now" to now.toString(), "expires_at" to now.plusSeconds(300).toString(),
                "earliest_pickup_at" to earliestPickup(point).takeIf { it < dayEnd }?.toString(), "price_tokens" to price, "delivery_zone_id" to externalZone(point)?.getInt("id"),
                "base_price_tokens" to price - if (toDoor) DOOR_SURCHARGE else 0, "door_delivery_surcharge_tokens" to if (toDoor) DOOR_SURCHARGE else 0, "door_delivery" to doorDelivery(toDoor)))
        }
        post("$BASE/requests") {
            val body = json()
            if (user() <= 0) return@post fail(401, "Требуется вход")
            body.optString("client_request_id").takeIf { it.isNotBlank() }?.let { key -> requests.firstOrNull { it.optString("client_request_id") == key }?.let { return@post ok(detail(it)) } }
            val point = points.firstOrNull { it.getInt("id") == body.optInt("pickup_point_id") } ?: return@post fail(404, "Точка не найдена")
            if (body.optString("delivery_address").isBlank()) return@post fail(422, "Укажите адрес доставки")
            if (body.optString("recipient_phone").isBlank()) return@post fail(422, "Укажите телефон получателя")
            val zone = zones.firstOrNull { it.getInt("id") == body.optInt("delivery_zone_id") && it.getInt("service_city_id") == point.getInt("service_city_id") }
            val external = point.optBoolean("external_order_enabled")
            val price = if (external) externalPrice(point, Instant.parse(body.getString("scheduled_for")), body.optBoolean("delivery_to_door")) else price(point, zone)
            // A partner-restaurant order is taken only at the price the customer confirmed.
            if (external && body.optInt("client_price_tokens", -1) != price) return@post fail(409, "Стоимость доставки изменилась")
            // A short crystal balance is refused, as the partner order's pre-check refuses it.
            if ((AuthBackend.current?.tokens(user()) ?: 0) < price) return@post Reply(402, obj("message" to "Недостаточно кристаллов для доставки", "code" to "INSUFFICIENT_BALANCE").toString())
            val id = nextId++
            val r = obj("id" to id, "public_code" to publicCode(id), "creator_user_id" to user(), "customer_user_id" to user(), "pickup_point_id" to point.getInt("id"),
                "status" to "new", "delivery_address" to body.getString("delivery_address"), "delivery_lat" to body.opt("delivery_lat"), "delivery_lng" to body.opt("delivery_lng"),
                "scheduled_for" to body.opt("scheduled_for"), "delivery_to_door" to body.optBoolean("delivery_to_door"), "delivery_zone_id" to zone?.getInt("id"),
                "door_delivery_surcharge_tokens_snapshot" to if (external && body.optBoolean("delivery_to_door")) DOOR_SURCHARGE else 0,
                "charged_tokens" to price, "courier_reward_tokens" to price * 8 / 10, "platform_fee_tokens" to price - price * 8 / 10, "payment_status" to "charged",
                "payer_source" to "user", "recipient_name" to body.optString("recipient_name"), "recipient_phone" to body.getString("recipient_phone"), "customer_comment" to body.opt("customer_comment"),
                "client_request_id" to body.opt("client_request_id"), "created_at" to now(), "updated_at" to now(), "events" to JSONArray(), "volunteers" to JSONArray())
            AuthBackend.current?.credit(user(), -price, "COURIER_REQUEST_CHARGE", "Доставка ${r.getString("public_code")}")
            requests += r
            event(r, null, "new", user(), null)
            dispatchOrWait(r)
            ok(detail(r))
        }
        get("$BASE/requests") {
            val status = query["status"] ?: "all"
            page(requests.filter { it.getInt("customer_user_id") == user() && (status == "all" || it.getString("status") == status) }.reversed().map(::detail))
        }
        get("$BASE/requests/pending-review") {
            val pending = requests.lastOrNull { it.getInt("customer_user_id") == user() && it.getString("status") == "delivered" && !it.has("customer_review") }
            ok(obj("has_pending_review" to (pending != null), "pending_review_request_id" to pending?.getInt("id"), "can_create_new_request" to true))
        }
        get("$BASE/requests/recover") { ok(obj("request_id" to requests.firstOrNull { it.getInt("customer_user_id") == user() && it.optString("client_request_id") == query["client_request_id"] }?.getInt("id"))) }
        get("$BASE/requests/recipient-current") {
            // The recipient is the signed-in account whose phone the request names.
            val auth = AuthBackend.current
            val phone = auth?.user(user())?.optString("phone")
            val r = requests.lastOrNull { it.getString("status") in ACTIVE && (it.getInt("customer_user_id") == user() || phone != null && auth.normalize(it.getString("recipient_phone")) == phone) }
            ok(if (r == null) obj("request_id" to 0, "status" to "") else obj("request_id" to r.getInt("id"), "status" to r.getString("status"), "pickup_point_title" to pointOf(r).getString("title"),
                "delivery_address" to r.getString("delivery_address"), "courier_name" to r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { "Курьер #$it" },
                "chat_available" to true, "unread_count" to requestChat(r, "chat").getInt("unread_count"), "public_code" to r.getString("public_code"), "is_customer" to (r.getInt("customer_user_id") == user()),
                "service_city_timezone" to city(pointOf(r)).getString("timezone"), "recipient_phone_visible_to_courier" to r.optBoolean("recipient_phone_visible_to_courier", true)))
        }
        get("$BASE/requests/{id}") { p -> customerRequest(p)?.let { ok(detail(it)) } ?: fail(404, "Заявка не найдена") }
        post("$BASE/requests/{id}/cancel") { p ->
            val r = customerRequest(p) ?: return@post fail(404, "Заявка не найдена")
            if (r.getString("status") in setOf("picked_up", "on_the_way", "delivered", "canceled")) return@post fail(409, "Заявку уже нельзя отменить")
            r.put("cancel_reason", json().optString("reason").ifBlank { "customer_canceled" }).put("canceled_at", now())
            // The customer paid it: the fee is kept only past the grace period after a courier was assigned, the rest goes back.
            if (r.optString("payer_source") == "user") {
                val late = r.optString("accepted_at").let { it.isNotBlank() && Duration.between(OffsetDateTime.parse(it), OffsetDateTime.now()).seconds >= CANCEL_GRACE_SEC }
                val refund = r.getInt("charged_tokens") * (100 - if (late) CANCEL_FEE_PERCENT else 0) / 100
                r.put("refunded_tokens", refund).put("payment_status", "refunded")
                AuthBackend.current?.credit(user(), refund, "COURIER_REQUEST_REFUND", "Возврат за доставку ${r.getString("public_code")}")
            }
            offers.filter { it.getInt("request_id") == r.getInt("id") && it.getString("status") in setOf("sent", "viewed") }.forEach { it.put("status", "expired").put("expired_at", now()) }
            step(r, "canceled", user())
            ok(detail(r))
        }
        post("$BASE/requests/{id}/review") { p ->
            val r = customerRequest(p) ?: return@post fail(404, "Заявка не найдена")
            val rating = json().getInt("rating")
            if (r.getString("status") != "delivered" || r.has("customer_review")) return@post fail(409, "Оценка недоступна")
            if (rating !in 1..5) return@post fail(422, "Оценка от 1 до 5")
            r.put("customer_review", obj("id" to nextId++, "rating" to rating, "comment" to json().opt("comment"), "created_at" to now()))
            profiles[r.optInt("accepted_courier_user_id")]?.let { c ->
                val count = c.optInt("rating_count")
                c.put("rating_avg", (c.optDouble("rating_avg", 0.0).takeUnless { it.isNaN() } ?: 0.0) * count / (count + 1) + rating.toDouble() / (count + 1)).put("rating_count", count + 1)
            }
            ok(detail(r))
        }
        post("$BASE/share-links/{token}/open") { p -> shareLinkOpens += p.getValue("token"); ok(obj("ok" to true)) }
        // ── Smart orders: the order number a partner restaurant gave the customer, passed on to the courier ──
        get("$BASE/smart-orders/{code}") { p -> smartOrderOf(p)?.let { ok(smartOrderJson(it, query["courier"] == "true")) } ?: fail(404, "Заказ не найден") }
        post("$BASE/smart-orders/{code}/number") { p ->
            val r = smartOrderOf(p)?.takeIf { it.getInt("customer_user_id") == user() } ?: return@post fail(404, "Заказ не найден")
            val number = json().optString("number").trim()
            if (r.getString("status") in DONE) return@post fail(409, "Курьер уже забрал заказ")
            if (json().optInt("version") != r.optInt("smart_order_version")) return@post fail(409, "Номер уже изменён, обновите экран")
            if (number.isEmpty() || number.length > 64) return@post fail(422, "Укажите номер заказа")
            r.put("smart_order_number", number).put("smart_order_version", r.optInt("smart_order_version") + 1)
            ok(smartOrderJson(r, false))
        }
        // ── Chats about one request ──
        for (kind in listOf("chat", "storefront-chat")) {
            get("$BASE/requests/{id}/$kind") { p -> chatParty(p)?.let { ok(requestChat(it, kind)) } ?: fail(404, "Чат недоступен") }
            post("$BASE/requests/{id}/$kind/messages") { p ->
                val r = chatParty(p) ?: return@post fail(404, "Чат недоступен")
                val text = json().optString("text").trim()
                if (text.isEmpty()) return@post fail(422, "Пустое сообщение")
                val message = obj("id" to nextId++, "request_id" to r.getInt("id"), "kind" to kind, "sender_user_id" to user(), "sender_role" to role(r), "message_type" to "text", "text" to text, "created_at" to now())
                requestChats += message
                ok(JSONObject(message.toString()).put("is_mine", true))
            }
            post("$BASE/requests/{id}/$kind/read") { p -> chatParty(p)?.let { it.put("read_${kind}_${user()}", json().getInt("last_message_id")); ok(obj("ok" to true)) } ?: fail(404, "Чат недоступен") }
        }
        // ── Masked calls about a request (a food order's by its courier request) ──
        get("$BASE/order-calls/options") {
            val r = callRequest(query["ref_type"], query["ref_id"])
            val reason = if (r == null) "not_found" else if (r.getString("status") !in ACTIVE) "not_active" else null
            ok(obj("available" to (reason == null), "target" to "courier", "reason_code" to reason,
                "active_session" to callSessions.lastOrNull { it.getInt("request_id") == r?.getInt("id") && !it.getBoolean("terminal") }))
        }
        post("$BASE/order-calls") {
            val body = json()
            callSessions.firstOrNull { it.getString("idempotency_key") == body.getString("idempotency_key") }?.let { return@post ok(it) }
            val r = callRequest(body.optString("ref_type"), body.optString("ref_id"))?.takeIf { it.getString("status") in ACTIVE } ?: return@post fail(409, "Звонок по заказу недоступен")
            val session = obj("session_id" to "call-${nextId++}", "request_id" to r.getInt("id"), "target" to body.getString("target"), "status" to "connecting",
                "terminal" to false, "poll_after_ms" to 2000, "idempotency_key" to body.getString("idempotency_key"))
            callSessions += session
            ok(session)
        }
        get("$BASE/order-calls/{id}") { p -> callSessions.firstOrNull { it.getString("session_id") == p["id"] }?.let { ok(it) } ?: fail(404, "Звонок не найден") }
        route("PUT", "$BASE/requests/{id}/recipient-phone-visibility") { p ->
            val r = customerRequest(p) ?: return@route fail(404, "Заявка не найдена")
            ok(requestChat(r.put("recipient_phone_visible_to_courier", json().getBoolean("visible")), "chat"))
        }
    }

    // ── Store helpers ──

    private fun Call.user(): Int = headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value?.toIntOrNull() ?: 0

    private fun profileOf(userId: Int): JSONObject = profiles.getOrPut(userId) {
        obj("id" to nextId++, "user_id" to userId, "status" to "draft", "work_mode" to workMode(1), "is_online" to false, "service_city_id" to 1,
            "urgent_offline_push_enabled" to true, "zone_ids" to JSONArray(), "experience_points" to 0, "rating_count" to 0, "created_at" to now())
    }

    private fun touch(p: JSONObject) = p.put("updated_at", now())

    private fun workMode(cityId: Int) = workModes.optString(cities.firstOrNull { it.getInt("id") == cityId }?.getString("slug").orEmpty(), "manual_offers")

    private fun zoneIds(p: JSONObject): List<Int> = p.optJSONArray("zone_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()

    private fun cityOf(userId: Int) = profiles[userId]?.optInt("service_city_id", 1) ?: 1

    /** The city's time zone: its day and hours. */
    private fun zoneOf(cityId: Int): ZoneId = ZoneId.of(cities.first { it.getInt("id") == cityId }.getString("timezone"))

    private fun profileJson(p: JSONObject): JSONObject {
        val cityZones = zones.filter { it.getInt("service_city_id") == p.optInt("service_city_id", 1) }
        val selected = zoneIds(p)
        fun zone(z: JSONObject) = obj("id" to z.getInt("id"), "title" to z.getString("title"), "description" to z.opt("description"), "service_city_id" to z.getInt("service_city_id"), "is_selected" to (z.getInt("id") in selected))
        val shift = shift(p.getInt("user_id"))
        return JSONObject(p.toString()).apply {
            remove("zone_ids")
            put("allowed_courier_types", JSONArray(TYPES)).put("can_change_courier_type", p.getString("status") == "approved")
            put("courier_type_options", JSONArray(TYPES.map { obj("type" to it, "allowed" to true, "ready" to (it == "foot" || p.has(if (it == "car") "car_brand" else "bicycle_model")), "active" to (it == p.optString("courier_type")), "missing_fields" to JSONArray()) }))
            put("delivery_zones", JSONArray(cityZones.filter { it.getInt("id") in selected }.map(::zone)))
            put("available_delivery_zones", JSONArray(cityZones.map(::zone)))
            put("current_shift_reward_tokens", shift?.getInt("shift_reward_tokens") ?: 0).put("current_shift_jobs_completed", shift?.getInt("jobs_completed") ?: 0)
            put("user", obj("id" to p.getInt("user_id"), "full_name" to "Курьер #${p.getInt("user_id")}", "service_city_id" to p.optInt("service_city_id", 1)))
            put("photo_check", photoCheckOf(p.getInt("user_id")))
            // Errands are open to approved couriers of a city where they run (a tariff in the seed).
            put("allow_errands", p.getString("status") == "approved" && cities.firstOrNull { it.getInt("id") == p.optInt("service_city_id", 1) }?.getString("slug") in errandCities)
        }
    }

    private fun Call.settings(vararg keys: String): Reply {
        val p = profiles[user()] ?: return fail(404, "Профиль курьера не найден")
        val body = json()
        keys.forEach { if (body.has(it)) p.put(it, body.get(it)) }
        return ok(profileJson(touch(p)))
    }

    private fun shift(userId: Int) = shifts.lastOrNull { it.getInt("courier_user_id") == userId && it.getBoolean("is_active") }

    private fun newsJson(n: JSONObject, userId: Int) = JSONObject(n.toString()).put("is_read", (userId to n.getInt("id")) in newsRead)
        .put("preview", n.optString("body").replace(Regex("<[^>]*>"), "").take(120))

    /**
     * A task with the courier's progress over its current period in the city (a "week" runs Monday to Sunday,
     * otherwise the day): deliveries completed in it against its target, and each reward tier reached.
     */
    private fun task(t: JSONObject, userId: Int): JSONObject {
        val zone = ZoneId.of(t.getString("timezone"))
        val week = t.optString("period") == "week"
        val start = LocalDate.now(zone).let { if (week) it.with(DayOfWeek.MONDAY) else it }.atStartOfDay(zone)
        val end = start.plus(1, if (week) ChronoUnit.WEEKS else ChronoUnit.DAYS)
        val done = requests.count { r -> r.optInt("accepted_courier_user_id") == userId && r.getString("status") == "delivered" &&
            OffsetDateTime.parse(r.getString("delivered_at")).toZonedDateTime().let { !it.isBefore(start) && it.isBefore(end) } }
        val target = t.getInt("target_value")
        val tiers = t.optJSONArray("reward_tiers")?.objects().orEmpty().mapIndexed { i, tier ->
            val reached = done >= tier.getInt("threshold_value")
            JSONObject(tier.toString()).put("id", i + 1).put("reached", reached).put("status", if (reached) "reached" else "pending")
        }
        return JSONObject(t.toString()).put("progress_value", done).put("remaining_value", (target - done).coerceAtLeast(0))
            .put("progress_percent", (done * 100 / target).coerceAtMost(100)).put("progress_label", "$done из $target")
            .put("status", if (done >= target) "completed" else "active").put("condition_type", "deliveries").put("condition_label", "Доставки")
            .put("starts_at", start.toOffsetDateTime().toString()).put("ends_at", end.minusSeconds(1).toOffsetDateTime().toString()).put("reward_tiers", JSONArray(tiers))
    }

    /**
     * A delivery a seller called (FoodBackend's free courier call): [r] carries the seller's fields and
     * pickup_point_id; the price, id and code are set here and it is offered to couriers like a customer's.
     */
    fun addSellerRequest(r: JSONObject): JSONObject {
        val price = price(pointOf(r), zones.firstOrNull { it.getInt("id") == r.optInt("delivery_zone_id") })
        val id = nextId++
        r.put("id", id).put("public_code", publicCode(id)).put("status", "new").put("charged_tokens", price).put("courier_reward_tokens", price * 8 / 10)
            .put("platform_fee_tokens", price - price * 8 / 10).put("payment_status", "charged").put("created_at", now()).put("updated_at", now())
            .put("events", JSONArray()).put("volunteers", JSONArray())
        requests += r
        event(r, null, "new", r.getInt("creator_user_id"), null)
        dispatchOrWait(r)
        return r
    }

    /** Five hex digits, a hyphen and five more, as the app's links and pushes carry a delivery's code; the second half is the id. */
    private fun publicCode(id: Int) = "%05X-%05X".format((id * 0x9E37L + 0x5A3C1) and 0xFFFFF, id)

    /**
     * A new request is offered to couriers at once, or, when its pickup lies beyond the dispatch window,
     * waits until the window opens (the search starts by itself for a customer's request; a storefront's
     * request then waits for the seller to confirm it in the schedule sheet).
     */
    private fun dispatchOrWait(r: JSONObject) {
        if (!isPlanned(r)) return profiles.values.forEach { offerTo(r, it) }
        r.put("scheduled_dispatch_starts_at", OffsetDateTime.parse(r.getString("scheduled_for")).minus(DISPATCH_WINDOW).toString())
            .put("scheduled_dispatch_auto_start_enabled", !r.has("storefront_id"))
        step(r, "waiting_scheduled_dispatch", 0)
    }

    /** The server's schedule, run whenever the store is read: moves the waiting requests whose time has come. */
    private fun dispatchDue() {
        for (r in store.filter { it.getString("status") in WAITING }) {
            val due = !OffsetDateTime.parse(r.getString("scheduled_for")).minus(DISPATCH_WINDOW).isAfter(OffsetDateTime.now())
            when {
                r.getString("status") == "waiting_scheduled_dispatch" && due && !r.optBoolean("scheduled_dispatch_auto_start_enabled") ->
                    step(r, "waiting_seller_confirmation", 0).also { r.put("seller_confirmation_asked_at", now()) }
                // The seller confirmed by saving the schedule (the update moves updated_at past the question).
                r.getString("status") == "waiting_seller_confirmation" && OffsetDateTime.parse(r.getString("updated_at")).isAfter(OffsetDateTime.parse(r.getString("seller_confirmation_asked_at"))) -> {
                    r.put("scheduled_dispatch_auto_start_enabled", true)
                    if (due) startSearch(r) else step(r, "waiting_scheduled_dispatch", 0).also { r.put("scheduled_dispatch_starts_at", OffsetDateTime.parse(r.getString("scheduled_for")).minus(DISPATCH_WINDOW).toString()) }
                }
                r.getString("status") == "waiting_scheduled_dispatch" && due -> startSearch(r)
            }
        }
    }

    private fun startSearch(r: JSONObject) {
        step(r, "new", 0)
        profiles.values.forEach { offerTo(r, it) }
    }

    /** A partner-restaurant request by its public code, for its customer or its courier. */
    private fun Call.smartOrderOf(p: Map<String, String>) = requests.firstOrNull { it.getString("public_code") == p["code"] }
        ?.takeIf { pointOf(it).optBoolean("external_order_enabled") && (it.getInt("customer_user_id") == user() || it.optInt("accepted_courier_user_id") == user()) }

    /** The customer ordered on the restaurant's site before calling the courier, so the number may be passed from the start. */
    private fun smartOrderJson(r: JSONObject, courier: Boolean): JSONObject {
        val point = pointOf(r)
        val status = r.getString("status")
        return obj("state" to when (status) { in OPEN + WAITING -> "waiting_courier"; "accepted" -> "courier_assigned"; else -> status },
            "partner_url" to point.opt("external_order_url"), "button_label" to point.opt("external_order_button_label"), "number" to r.opt("smart_order_number"),
            "version" to r.optInt("smart_order_version"), "number_format" to "TEXT", "can_submit_number" to (!courier && status !in DONE), "number_required" to true,
            "auto_remind" to false, "ready_to_order" to true, "notification_channels" to JSONArray())
    }

    private fun request(id: Int) = requests.firstOrNull { it.getInt("id") == id }
    private fun Call.job(p: Map<String, String>) = request(p.getValue("id").toInt())?.takeIf { it.optInt("accepted_courier_user_id") == user() }
    private fun Call.customerRequest(p: Map<String, String>) = request(p.getValue("id").toInt())?.takeIf { it.getInt("customer_user_id") == user() }
    private fun Call.chatParty(p: Map<String, String>) = request(p.getValue("id").toInt())?.takeIf { it.getInt("customer_user_id") == user() || it.optInt("accepted_courier_user_id") == user() }
    // A food order's call goes through the courier request its seller called for it.
    private fun callRequest(type: String?, id: String?) = when (type) {
        "courier_request" -> id?.toIntOrNull()?.let(::request)
        "food_order" -> id?.toIntOrNull()?.let { order -> requests.lastOrNull { it.optInt("food_order_id") == order } }
        else -> null
    }
    private fun Call.role(r: JSONObject) = if (r.optInt("accepted_courier_user_id") == user()) "courier" else "customer"
    private fun pointOf(r: JSONObject) = points.first { it.getInt("id") == r.getInt("pickup_point_id") }
    private fun point(p: Map<String, String>) = points.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }
    private fun city(point: JSONObject) = cities.first { it.getInt("id") == point.getInt("service_city_id") }
    private fun isPlanned(r: JSONObject) = r.optString("scheduled_for").takeIf { !r.isNull("scheduled_for") && it.isNotBlank() }
        ?.let { runCatching { OffsetDateTime.parse(it).isAfter(OffsetDateTime.now().plus(DISPATCH_WINDOW)) }.getOrNull() } == true

    private fun price(point: JSONObject, zone: JSONObject?) = point.getInt("price_tokens") + (zone?.optInt("price_tokens") ?: 0)

    // ── Partner-restaurant orders: the price depends on the pickup time ──
    private fun tz(point: JSONObject): ZoneId = ZoneId.of(point.optString("timezone").ifBlank { city(point).getString("timezone") })
    private fun externalZone(point: JSONObject) = zones.filter { it.getInt("service_city_id") == point.getInt("service_city_id") }.minByOrNull { it.optInt("sort_order") }

    /** The zone's price, +30 for a pickup from 18:00 in the city, + the surcharge to the door. */
    private fun externalPrice(point: JSONObject, at: Instant, toDoor: Boolean) =
        price(point, externalZone(point)) + (if (at.atZone(tz(point)).hour >= 18) 30 else 0) + (if (toDoor) DOOR_SURCHARGE else 0)

    /** The first whole minute the point's lead allows from now. */
    private fun earliestPickup(point: JSONObject): Instant =
        Instant.now().plusSeconds(point.optInt("min_lead_minutes", 30) * 60L).truncatedTo(ChronoUnit.MINUTES).plusSeconds(60)

    private fun doorDelivery(selected: Boolean) = obj("available" to true, "selected" to selected, "surcharge_tokens" to DOOR_SURCHARGE)

    private fun pointJson(point: JSONObject) = JSONObject(point.toString()).apply {
        val city = city(point)
        put("service_city_name", city.getString("name")).put("service_city_timezone", tz(point).id).put("city", city.getString("name"))
        put("is_active", point.optBoolean("is_active", true)).put("is_available", point.optBoolean("is_active", true)).put("supports_courier_dispatch", true)
        put("current_delivery_price_tokens", point.getInt("price_tokens")).put("min_lead_minutes", point.optInt("min_lead_minutes", 30))
    }

    private fun zoneJson(zone: JSONObject, point: JSONObject) = JSONObject(zone.toString()).put("point_id", point.getInt("id")).put("is_active", true)
        .put("preview_price_tokens", price(point, zone)).put("tariff_mode", "fixed")

    private fun event(r: JSONObject, from: String?, to: String, actor: Int, note: String?) {
        r.getJSONArray("events").put(obj("id" to nextId++, "from_status" to from, "to_status" to to, "actor_user_id" to actor, "note" to note, "created_at" to now()))
    }

    private fun step(r: JSONObject, to: String, actor: Int) {
        event(r, r.getString("status"), to, actor, null)
        r.put("status", to).put("updated_at", now())
        STAMPS[to]?.let { r.put(it, now()) }
        // The customer hears of each stage; the notification's link opens the delivery by its code.
        val code = r.optString("public_code")
        STAGES[to]?.let { AuthBackend.current?.notify(r.getInt("customer_user_id"), "courier_customer_stage", "Доставка $code", it, "/courier/requests/$code") }
        // A food order's delivery follows the courier request its seller called for it.
        FOOD_STAGES[to]?.let { stage -> FoodBackend.current?.courierStage(r.optInt("food_order_id"), stage) }
    }

    private fun delivered(r: JSONObject) {
        val courier = r.getInt("accepted_courier_user_id")
        val reward = r.getInt("courier_reward_tokens")
        profiles[courier]?.let { it.put("experience_points", it.optInt("experience_points") + 10) }
        shift(courier)?.let { it.put("jobs_completed", it.getInt("jobs_completed") + 1).put("shift_reward_tokens", it.getInt("shift_reward_tokens") + reward) }
        // The courier took the recipient's payment at the door: cash is then owed to the point, a terminal payment is done.
        r.optJSONObject("customer_payment")?.takeIf { it.optString("status") == "pending" }?.let {
            it.put("status", if (it.optString("expected_method") == "cash") "cash_handover_pending" else "collected").put("actual_method", it.optString("expected_method")).put("collected_at", now())
        }
    }

    /** Sends [r] to [courier] when the courier can take it: approved, online, in the point's city and zones. */
    private fun offerTo(r: JSONObject, courier: JSONObject) {
        val zone = r.optInt("delivery_zone_id")
        if (courier.getString("status") != "approved" || !courier.optBoolean("is_online") || courier.getInt("user_id") == r.getInt("customer_user_id")) return
        if (courier.optInt("service_city_id", 1) != pointOf(r).getInt("service_city_id") || (zone > 0 && zone !in zoneIds(courier))) return
        if (offers.any { it.getInt("request_id") == r.getInt("id") && it.getInt("courier_user_id") == courier.getInt("user_id") }) return
        offers += obj("id" to nextId++, "request_id" to r.getInt("id"), "courier_user_id" to courier.getInt("user_id"), "status" to "sent", "sent_at" to now(),
            "offer_expires_at" to OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(OFFER_SECONDS).toString(), "offer_reward_tokens" to r.getInt("courier_reward_tokens"),
            "offer_base_reward_tokens" to r.getInt("courier_reward_tokens"))
        shift(courier.getInt("user_id"))?.let { it.put("offers_received", it.getInt("offers_received") + 1) }
        if (r.getString("status") == "new") step(r, "broadcasted", 0)
    }

    private fun Call.offerOf(p: Map<String, String>): JSONObject? {
        val offer = offers.lastOrNull { it.getInt("request_id") == p.getValue("id").toInt() && it.getInt("courier_user_id") == user() } ?: return null
        if (offer.getString("status") in setOf("sent", "viewed") && OffsetDateTime.parse(offer.getString("offer_expires_at")).isBefore(OffsetDateTime.now())) {
            offer.put("status", "expired").put("expired_at", now())
        }
        if (offer.getString("status") == "sent") offer.put("status", "viewed").put("viewed_at", now())
        return offer
    }

    private fun offerJson(offer: JSONObject) = request(offer.getInt("request_id"))!!.let { r -> JSONObject(offer.toString()).put("request", detail(r)).put("request_public_code", r.getString("public_code")) }

    private fun Call.volunteer(p: Map<String, String>, on: Boolean): Reply {
        val r = request(p.getValue("id").toInt())?.takeIf { it.getString("status") in OPEN + WAITING } ?: return fail(404, "Заявка не найдена")
        if (profiles[user()]?.getString("status") != "approved") return fail(403, "Профиль курьера ещё не одобрен")
        val others = r.getJSONArray("volunteers").let { a -> (0 until a.length()).map { a.getInt(it) } }.filter { it != user() }
        r.put("volunteers", JSONArray(if (on) others + user() else others))
        return ok(planned(r))
    }

    /** A planned request as a courier sees it: whether the courier volunteered for it. */
    private fun Call.planned(r: JSONObject) = detail(r).put("my_volunteer_status", if (r.getJSONArray("volunteers").let { a -> (0 until a.length()).any { a.getInt(it) == user() } }) "active" else null)

    private fun detail(r: JSONObject): JSONObject = JSONObject(r.toString()).apply {
        remove("volunteers"); remove("client_request_id")
        put("pickup_point", pointJson(pointOf(r)))
        put("customer", obj("id" to r.getInt("customer_user_id"), "full_name" to "Клиент #${r.getInt("customer_user_id")}"))
        r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { put("accepted_courier", obj("id" to it, "full_name" to "Курьер #$it")) }
        put("offers", JSONArray(offers.filter { it.getInt("request_id") == r.getInt("id") }))
        put("can_transfer", r.getString("status") in setOf("accepted", "to_pickup", "arrived_pickup")).put("transfer_xp_penalty", TRANSFER_XP)
        put("customer_cancel_fee_percent", CANCEL_FEE_PERCENT).put("customer_cancel_grace_period_sec", CANCEL_GRACE_SEC)
        // The customer's delivery card: who carries the order and what it cost (the full price, what was taken, given back and spent in the end).
        val charged = r.getInt("charged_tokens")
        val door = r.optInt("door_delivery_surcharge_tokens_snapshot")
        put("delivery_view", obj("tracking" to r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { obj("courier" to obj("first_name" to "Курьер #$it", "transport" to profiles[it]?.opt("courier_type"))) },
            "cost" to obj("base_tokens" to charged - door, "door_tokens" to door, "full_tokens" to charged, "charged_tokens" to charged, "refunded_tokens" to r.optInt("refunded_tokens"),
                "total_tokens" to charged - r.optInt("refunded_tokens"), "payment_state" to "charged")))
        optJSONObject("customer_review")?.let { put("customer_review_rating", it.getInt("rating")) }
    }

    /** What the server's schedule does: asks [userId] for a timed photo check (selfie, bag and, for bicycle or car, the transport). */
    private fun requirePhotoCheck(userId: Int, trigger: String): JSONObject {
        val type = profiles[userId]?.optString("courier_type")?.takeIf { it in setOf("bicycle", "car") }
        return obj("id" to nextId++, "courier_user_id" to userId, "status" to "required", "trigger" to trigger, "transport_type" to (type ?: "foot"),
            "required_steps" to JSONArray(listOfNotNull("selfie", "bag", type?.let { "transport" })), "files" to JSONArray(), "requested_at" to now(),
            "deadline_at" to OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(PHOTO_CHECK_MINUTES).toString()).also { photoChecks += it }
    }

    /** The courier's photo check as the app reads it: "ok" when none is asked for or the last one passed. */
    private fun photoCheckOf(userId: Int): JSONObject {
        val check = photoChecks.lastOrNull { it.getInt("courier_user_id") == userId }
        val passed = photoChecks.lastOrNull { it.getInt("courier_user_id") == userId && it.getString("status") == "approved" }?.optString("reviewed_at")
        val online = profiles[userId]?.optBoolean("is_online") == true
        if (check == null || check.getString("status") == "approved") return obj("status" to "ok", "required_steps" to JSONArray(), "uploaded_steps" to JSONArray(), "time_limit_minutes" to 0, "is_online" to online, "last_passed_at" to passed)
        return obj("status" to check.getString("status"), "check_id" to check.getInt("id"), "trigger" to check.getString("trigger"), "required_steps" to check.getJSONArray("required_steps"),
            "uploaded_steps" to JSONArray(check.getJSONArray("files").objects().map { it.getString("step") }), "transport_type" to check.opt("transport_type"), "deadline_at" to check.getString("deadline_at"),
            "overdue" to OffsetDateTime.parse(check.getString("deadline_at")).isBefore(OffsetDateTime.now()), "submitted_at" to check.opt("submitted_at"), "reject_reason" to check.opt("reject_reason"),
            "last_passed_at" to passed, "time_limit_minutes" to PHOTO_CHECK_MINUTES, "is_online" to online, "server_clock_offset_ms" to 0)
    }

    private fun photoCheckReview(check: JSONObject): JSONObject {
        val courier = check.getInt("courier_user_id")
        return JSONObject(check.toString()).put("courier_name", "Курьер #$courier").put("service_city_timezone", cities.first { it.getInt("id") == cityOf(courier) }.getString("timezone"))
            .put("reviewed_by_name", check.optInt("reviewed_by_user_id").takeIf { it > 0 }?.let { "Диспетчер #$it" })
            .put("history", JSONArray(photoChecks.filter { it.getInt("courier_user_id") == courier && it.getInt("id") < check.getInt("id") }.reversed()))
    }

    private fun Call.dispatcher(work: Call.() -> Reply): Reply = if (access(user()).getBoolean("can_dispatch")) work() else fail(403, "Нет доступа к диспетчерской")

    private fun dispatchDetail(r: JSONObject) = obj("request" to detail(r), "can_assign" to (r.getString("status") in OPEN + WAITING),
        "volunteers" to r.getJSONArray("volunteers").let { a -> (0 until a.length()).mapNotNull { profiles[a.getInt(it)]?.let { c -> dispatchCourier(c, r) } } })

    private fun dispatchCourier(c: JSONObject, r: JSONObject) = obj("courier_user_id" to c.getInt("user_id"), "name" to "Курьер #${c.getInt("user_id")}", "courier_type" to c.opt("courier_type"),
        "is_online" to c.optBoolean("is_online"), "work_mode" to c.getString("work_mode"), "active_jobs_count" to requests.count { it.optInt("accepted_courier_user_id") == c.getInt("user_id") && it.getString("status") in ACTIVE },
        "is_volunteer" to r.getJSONArray("volunteers").toString().contains(c.getInt("user_id").toString()), "zone_match" to (r.optInt("delivery_zone_id") in zoneIds(c)), "type_ok" to true)

    private fun access(userId: Int): JSONObject {
        val s = staff[userId]
        return obj("user_id" to userId, "is_moderator" to (s != null), "can_approve" to (s?.optBoolean("can_approve") == true), "is_admin" to (s?.optBoolean("is_admin") == true), "can_dispatch" to (s?.optBoolean("can_dispatch") == true))
    }

    private fun verificationOf(userId: Int) = verifications.getOrPut(userId) {
        obj("id" to nextId++, "user_id" to userId, "status" to "draft", "has_thermal_bag" to false, "files" to JSONArray(), "audit" to JSONArray())
    }

    private fun me(userId: Int) = obj("request" to verifications[userId], "service_city_name" to cities.firstOrNull { it.getInt("id") == cityOf(userId) }?.getString("name"))

    private fun Call.submit(again: Boolean): Reply {
        val v = verifications[user()] ?: return fail(404, "Сначала сохраните анкету")
        if (again != (v.getString("status") == "needs_fix")) return fail(409, if (again) "Повторная отправка не требуется" else "Заявка уже отправлена")
        if (!v.has("rules_accepted_at")) return fail(422, "Примите правила работы курьера")
        val types = v.getJSONArray("files").objects().map { it.getString("file_type") }.toSet()
        if (!types.containsAll(listOf("selfie_with_passport", "passport"))) return fail(422, "Загрузите селфи и паспорт")
        v.put("status", "pending_review").put("submitted_at", now())
        profileOf(user()).put("status", "pending_review")
        return ok(me(user()))
    }

    private fun moderated(p: Map<String, String>) = verifications.values.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }
    private fun moderationItem(v: JSONObject) = obj("request" to v, "user" to obj("id" to v.getInt("user_id"), "name" to "Курьер #${v.getInt("user_id")}"))

    private fun Call.requestChat(r: JSONObject, kind: String): JSONObject {
        val messages = requestChats.filter { it.getInt("request_id") == r.getInt("id") && it.getString("kind") == kind }.map { JSONObject(it.toString()).put("is_mine", it.getInt("sender_user_id") == user()) }
        val courierSide = r.optInt("accepted_courier_user_id") == user()
        val lastRead = r.optInt("read_${kind}_${user()}")
        return obj("chat_id" to r.getInt("id"), "request_id" to r.getInt("id"), "request_status" to r.getString("status"), "actor_role" to role(r),
            "is_read_only" to (r.getString("status") in setOf("delivered", "canceled")), "can_send" to (r.getString("status") !in setOf("delivered", "canceled")),
            "recipient_phone_visible_to_courier" to r.optBoolean("recipient_phone_visible_to_courier", true),
            "counterpart_name" to if (courierSide) r.optString("recipient_name") else r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { "Курьер #$it" },
            "counterpart_phone" to if (courierSide && r.optBoolean("recipient_phone_visible_to_courier", true)) r.getString("recipient_phone") else null,
            "last_read_message_id" to lastRead, "unread_count" to messages.count { !it.getBoolean("is_mine") && it.getInt("id") > lastRead },
            "last_message_id" to messages.lastOrNull()?.getInt("id"), "messages" to messages)
    }

    private fun Call.page(items: List<JSONObject>): Reply {
        val limit = query["limit"]?.toInt() ?: 200
        val offset = query["offset"]?.toInt() ?: 0
        return ok(obj("items" to items.drop(offset).take(limit), "total" to items.size, "limit" to limit, "offset" to offset))
    }

    /** The text fields and the file bytes of a multipart upload, or null without a file part. */
    private fun filePart(call: Call): Pair<Map<String, String>, ByteArray>? {
        // ISO-8859-1 maps each byte to one char, so the file part is cut out byte for byte.
        val raw = String(call.bytes, Charsets.ISO_8859_1)
        val boundary = call.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
        if (boundary.isEmpty()) return null
        val fields = Regex("name=\"([^\"]+)\"\r\n\r\n([^\r]*)\r\n").findAll(raw).associate { it.groupValues[1] to it.groupValues[2] }
        val part = Regex("name=\"file\"; filename=\"[^\"]*\"\r\nContent-Type: [^\r]*\r\n\r\n").find(raw) ?: return null
        val end = raw.indexOf("\r\n--$boundary", part.range.last).takeIf { it >= 0 } ?: return null
        return fields to raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1)
    }

    private fun now() = OffsetDateTime.now(ZoneOffset.UTC).toString()

    companion object {
        const val BASE = "/api/mobile/courier"
        var current: CourierBackend? = null
        private const val OFFER_SECONDS = 60L
        private const val PHOTO_CHECK_MINUTES = 30L
        private const val TRANSFER_XP = 20
        private const val DOOR_SURCHARGE = 40
        /** A customer's cancel: free within the grace period after a courier is assigned, then the percent of the price is kept. */
        private const val CANCEL_FEE_PERCENT = 50
        private const val CANCEL_GRACE_SEC = 120
        private val TYPES = listOf("foot", "bicycle", "car")
        private val OPEN = setOf("new", "broadcasted")
        private val DONE = setOf("picked_up", "on_the_way", "delivered", "canceled")
        private val WAITING = setOf("waiting_scheduled_dispatch", "waiting_seller_confirmation")
        /** How long before its pickup a planned request is offered to couriers. */
        private val DISPATCH_WINDOW = Duration.ofHours(2)
        private val ACTIVE = setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way")
        private val STEPS = listOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered")
        private val STAGES = mapOf("waiting_scheduled_dispatch" to "Доставка запланирована", "accepted" to "Курьер назначен", "arrived_pickup" to "Курьер прибыл за заказом",
            "picked_up" to "Курьер забрал заказ", "delivered" to "Доставка завершена", "canceled" to "Доставка отменена")
        /** A courier request's stage as its food order's delivery status (the app's food order screens read these). */
        private val FOOD_STAGES = mapOf("accepted" to "courier_assigned", "to_pickup" to "courier_to_pickup", "arrived_pickup" to "courier_at_pickup", "picked_up" to "picked_up",
            "on_the_way" to "on_the_way", "delivered" to "delivered", "canceled" to "dispatch_failed")
        private val STAMPS = mapOf("arrived_pickup" to "arrived_pickup_at", "picked_up" to "picked_up_at", "delivered" to "delivered_at", "canceled" to "canceled_at")
        private val PROFILE_FIELDS = listOf("courier_type", "transport_type", "has_thermal_bag", "bicycle_model", "car_brand", "car_model", "car_license_plate",
            "driving_experience_years", "city", "service_radius_km", "max_weight_kg", "comment_for_moderator")
        private val VERIFICATION_FIELDS = PROFILE_FIELDS - "city"
    }
}
