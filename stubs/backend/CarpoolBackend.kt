/*
 * Stands in for the carpool server https://carpool.example (CarpoolApi): rides offered by drivers,
 * requests of passengers, responses to rides with the driver's decision, completion and reviews,
 * and the driver verification with its moderation. The user is the portal session the app sends as
 * its cookie (AuthBackend.current.userOf); accounts, names, phones and the token balance are the
 * portal's (AuthBackend), and an approved verification sets the account's driver_verified flag.
 * seed.json holds what no user can create from the app: "carpool_settings" (compensation limits,
 * promotion prices) and "carpool_moderators" (account ids). Everything else lives in memory; the
 * verification documents' photos are kept on the media host (CommunityMediaBackend).
 *  /carpool/feed                      active rides and requests of today and tomorrow (Moscow time)
 *  /carpool/settings, /carpool/rides[/{id}[/view|close|restrict|resume|respond|responses]]
 *  /carpool/requests[/{id}/close], /carpool/my/rides|requests, /carpool/responses/incoming|outgoing
 *  /carpool/responses/{id}/decision|complete|cancel|review
 *  /api/mobile/carpool/verification/me|draft|upload|delete|submit|resubmit
 *  /api/mobile/carpool/moderation/me, /moderation/verification/queue, /moderation/verification/{id}[/needs-fix|approve|reject]
 */
package com.selnenix.vl.stubs.backend

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class CarpoolBackend(seed: JSONObject) : Area("carpool.example") {
    private val settings = seed.optJSONObject("carpool_settings") ?: JSONObject()
    private val moderators = seed.optJSONArray("carpool_moderators")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
    private val zone = ZoneId.of("Europe/Moscow")
    val rides = mutableListOf<JSONObject>()
    val requests = mutableListOf<JSONObject>()
    val responses = mutableListOf<JSONObject>()
    val verifications = mutableListOf<JSONObject>()
    private val users = mutableMapOf<Int, JSONObject>()
    private var uploads = 0

    init {
        get("$C/feed") {
            val user = user()?.getInt("id") ?: 0
            val today = LocalDate.now(zone)
            fun ridesOn(day: LocalDate) = rides.filter { it.getString("status") == "active" && rideDay(it) == day }.map { ride(it, user) }
            fun requestsOn(day: LocalDate) = requests.filter { it.getString("status") == "active" && it.getString("date") == day.toString() }.map(::request)
            ok(obj("rides_today" to ridesOn(today), "rides_tomorrow" to ridesOn(today.plusDays(1)),
                "requests_today" to requestsOn(today), "requests_tomorrow" to requestsOn(today.plusDays(1))))
        }
        get("$C/settings") {
            val promotion = JSONObject(settings.optJSONObject("promotion")?.toString() ?: "{}").put("current_balance_tokens", user()?.optInt("tokens") ?: 0)
            ok(JSONObject(settings.toString()).put("promotion", promotion))
        }
        get("$C/rides/{id}") { p -> withUser { u -> find(rides, p)?.let { ok(ride(it, u.getInt("id"))) } ?: fail(404, "Поездка не найдена") } }
        post("$C/rides/{id}/view") { p -> find(rides, p)?.let { it.put("views", it.optInt("views") + 1); ok(obj("ok" to true)) } ?: fail(404, "Поездка не найдена") }
        post("$C/rides") {
            withUser { u ->
                if (!u.optBoolean("driver_verified")) return@withUser fail(403, "Сначала пройдите проверку водителя")
                val b = json()
                if (b.optString("toCity").isBlank()) return@withUser fail(422, "Укажите, куда едете")
                val price = (if (b.optBoolean("promotionPush")) settings.getJSONObject("promotion").getInt("push_price_tokens") else 0) +
                    (if (b.optBoolean("promotionHighlight")) settings.getJSONObject("promotion").getInt("highlight_price_tokens") else 0)
                if (price > u.optInt("tokens")) return@withUser fail(402, "Недостаточно токенов на балансе")
                u.put("tokens", u.optInt("tokens") - price)
                val seats = b.optInt("seats", 1)
                val ride = obj("id" to rides.size + 1, "driver_id" to u.getInt("id"), "from_city" to b.optString("fromCity"), "to_city" to b.getString("toCity"),
                    "depart_at" to b.getString("departAt"), "status" to "active", "seats_total" to seats, "seats_free" to seats,
                    "comment" to b.opt("comment"), "compensation_type" to b.opt("compensationType"), "compensation_amount" to b.opt("compensationAmount"),
                    "is_highlighted" to b.optBoolean("promotionHighlight"), "is_restricted" to false)
                rides += ride
                ok(ride(ride, u.getInt("id")))
            }
        }
        post("$C/requests") {
            withUser { u ->
                val b = json()
                if (b.optString("toCity").isBlank()) return@withUser fail(422, "Укажите, куда едете")
                val request = obj("id" to requests.size + 1, "passenger_id" to u.getInt("id"), "from_city" to b.optString("fromCity"), "to_city" to b.getString("toCity"),
                    "date" to b.getString("date"), "time_after" to b.opt("timeAfter"), "seats_needed" to b.optInt("seatsNeeded", 1), "status" to "active",
                    "comment" to b.opt("comment"), "compensation_type" to b.opt("compensationType"), "compensation_amount" to b.opt("compensationAmount"))
                requests += request
                ok(request(request))
            }
        }
        post("$C/rides/{id}/close") { p -> ownRide(p) { it.put("status", "closed") } }
        post("$C/rides/{id}/restrict") { p -> ownRide(p) { it.put("is_restricted", true) } }
        post("$C/rides/{id}/resume") { p -> ownRide(p) { it.put("is_restricted", false) } }
        post("$C/requests/{id}/close") { p ->
            withUser { u ->
                val r = find(requests, p)?.takeIf { it.getInt("passenger_id") == u.getInt("id") } ?: return@withUser fail(404, "Запрос не найден")
                ok(request(r.put("status", "closed")))
            }
        }
        get("$C/my/rides") { withUser { u -> ok(page(rides.filter { it.getInt("driver_id") == u.getInt("id") && status(it) }.reversed().map { ride(it, u.getInt("id")) })) } }
        get("$C/my/requests") { withUser { u -> ok(page(requests.filter { it.getInt("passenger_id") == u.getInt("id") && status(it) }.reversed().map(::request))) } }
        get("$C/responses/incoming") { withUser { u -> ok(responsePage(responses.filter { rideOf(it).getInt("driver_id") == u.getInt("id") })) } }
        get("$C/responses/outgoing") { withUser { u -> ok(responsePage(responses.filter { it.getInt("passenger_id") == u.getInt("id") })) } }
        get("$C/rides/{id}/responses") { p ->
            withUser { u ->
                val r = find(rides, p)?.takeIf { it.getInt("driver_id") == u.getInt("id") } ?: return@withUser fail(404, "Поездка не найдена")
                ok(responsePage(responses.filter { it.getInt("ride_id") == r.getInt("id") }))
            }
        }
        post("$C/rides/{id}/respond") { p ->
            withUser { u ->
                val r = find(rides, p) ?: return@withUser fail(404, "Поездка не найдена")
                when {
                    r.getInt("driver_id") == u.getInt("id") -> fail(409, "Это ваша поездка")
                    r.getString("status") != "active" || r.optBoolean("is_restricted") || r.getInt("seats_free") <= 0 -> fail(409, "Набор закрыт")
                    responses.any { it.getInt("ride_id") == r.getInt("id") && it.getInt("passenger_id") == u.getInt("id") && it.getString("status") in setOf("pending", "accepted") } ->
                        fail(409, "Вы уже откликнулись")
                    else -> {
                        val resp = obj("id" to responses.size + 1, "ride_id" to r.getInt("id"), "passenger_id" to u.getInt("id"), "status" to "pending",
                            "message" to json().opt("message"), "created_at" to OffsetDateTime.now().toString(), "reviews" to JSONArray())
                        responses += resp
                        ok(response(resp))
                    }
                }
            }
        }
        post("$C/responses/{id}/decision") { p ->
            withUser { u ->
                val resp = find(responses, p)?.takeIf { rideOf(it).getInt("driver_id") == u.getInt("id") } ?: return@withUser fail(404, "Отклик не найден")
                val ride = rideOf(resp)
                if (resp.getString("status") != "pending") return@withUser fail(409, "Решение уже принято")
                val accept = json().optString("decision") == "accept"
                if (accept && ride.getInt("seats_free") <= 0) return@withUser fail(409, "Свободных мест нет")
                if (accept) ride.put("seats_free", ride.getInt("seats_free") - 1)
                ok(response(resp.put("status", if (accept) "accepted" else "rejected").put("decided_at", OffsetDateTime.now().toString())))
            }
        }
        post("$C/responses/{id}/complete") { p -> driverStep(p, "accepted") { it.put("status", "completed").put("completed_at", OffsetDateTime.now().toString()) } }
        post("$C/responses/{id}/cancel") { p ->
            withUser { u ->
                val resp = find(responses, p)?.takeIf { it.getInt("passenger_id") == u.getInt("id") } ?: return@withUser fail(404, "Отклик не найден")
                if (resp.getString("status") !in setOf("pending", "accepted")) return@withUser fail(409, "Отклик нельзя отменить")
                if (resp.getString("status") == "accepted") rideOf(resp).let { it.put("seats_free", it.getInt("seats_free") + 1) }
                ok(response(resp.put("status", "cancelled").put("cancelled_at", OffsetDateTime.now().toString())))
            }
        }
        post("$C/responses/{id}/review") { p ->
            withUser { u ->
                val resp = find(responses, p)?.takeIf { it.getInt("passenger_id") == u.getInt("id") || rideOf(it).getInt("driver_id") == u.getInt("id") }
                    ?: return@withUser fail(404, "Отклик не найден")
                val reviews = resp.getJSONArray("reviews")
                if (resp.getString("status") != "completed") return@withUser fail(409, "Поездка не завершена")
                if (reviews.objects().any { it.getInt("author_id") == u.getInt("id") }) return@withUser fail(409, "Оценка уже отправлена")
                val driver = rideOf(resp).getInt("driver_id") == u.getInt("id")
                reviews.put(obj("id" to reviews.length() + 1, "author_id" to u.getInt("id"), "role" to if (driver) "driver" else "passenger",
                    "target_id" to if (driver) resp.getInt("passenger_id") else rideOf(resp).getInt("driver_id"), "rating" to json().getInt("rating"), "comment" to json().opt("comment")))
                ok(response(resp))
            }
        }

        get("$M/verification/me") { withUser { u -> ok(obj("request" to verifications.lastOrNull { it.getInt("user_id") == u.getInt("id") })) } }
        post("$M/verification/draft") {
            withUser { u ->
                val v = editable(u) ?: return@withUser fail(409, "Заявка на проверке")
                val b = json()
                v.put("car_brand", b.optString("carBrand")).put("car_model", b.optString("carModel")).put("license_plate", b.optString("licensePlate"))
                    .put("driving_experience_years", b.opt("drivingExperienceYears")).put("rules_accepted_at", if (b.optBoolean("rulesAccepted")) OffsetDateTime.now().toString() else null)
                ok(v)
            }
        }
        post("$M/verification/upload") {
            withUser { u ->
                val v = editable(u) ?: return@withUser fail(409, "Заявка на проверке")
                // ISO-8859-1 maps each byte to one char, so the file part is cut out byte for byte.
                val raw = String(bytes, Charsets.ISO_8859_1)
                val type = Regex("name=\"fileType\"\r\n\r\n([^\r]*)").find(raw)?.groupValues?.get(1)?.trim() ?: return@withUser fail(422, "Не указан тип файла")
                val boundary = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
                val part = Regex("name=\"file\"; filename=\"[^\"]*\"\r\nContent-Type: [^\r]*\r\n\r\n").find(raw)
                val end = part?.let { raw.indexOf("\r\n--$boundary", it.range.last) } ?: -1
                if (part == null || boundary.isEmpty() || end < 0) return@withUser fail(422, "Нет файла")
                // The document is kept on the media host, which the app's document viewers load.
                val path = "/uploads/carpool/${++uploads}.jpg"
                CommunityMediaBackend.current?.files?.set(path, raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1))
                val files = v.getJSONArray("files")
                val kept = files.objects().filter { it.getString("file_type") != type }
                val url = "https://media.example$path"
                v.put("files", JSONArray(kept + obj("id" to kept.size + 1, "file_type" to type, "file_url" to url, "view_url" to url,
                    "mime_type" to "image/jpeg", "size_bytes" to end - part.range.last - 1, "uploaded_at" to OffsetDateTime.now().toString())))
                ok(v)
            }
        }
        post("$M/verification/delete") {
            withUser { u ->
                val v = editable(u) ?: return@withUser fail(409, "Заявка на проверке")
                v.put("files", JSONArray(v.getJSONArray("files").objects().filter { it.getString("file_type") != json().optString("fileType") }))
                ok(v)
            }
        }
        post("$M/verification/submit") { withUser { u -> submit(u) } }
        post("$M/verification/resubmit") { withUser { u -> submit(u) } }
        get("$M/moderation/me") {
            val id = user()?.getInt("id") ?: 0
            ok(obj("user_id" to id, "is_moderator" to (id in moderators), "can_approve" to (id in moderators), "is_admin" to false))
        }
        get("$M/moderation/verification/queue") {
            moderator { ok(obj("items" to verifications.filter { it.getString("status") == (query["status"] ?: "pending_review") }.map(::item))) }
        }
        get("$M/moderation/verification/{id}") { p -> moderator { find(verifications, p)?.let { ok(item(it)) } ?: fail(404, "Заявка не найдена") } }
        post("$M/moderation/verification/{id}/{action}") { p ->
            moderator {
                val v = find(verifications, p)?.takeIf { it.getString("status") == "pending_review" } ?: return@moderator fail(404, "Заявка не найдена")
                val comment = json().optString("moderatorComment").trim().ifBlank { null }
                val status = when (p["action"]) { "approve" -> "approved"; "reject" -> "rejected"; "needs-fix" -> "needs_fix"; else -> return@moderator fail(404, "Нет такого решения") }
                if (status != "approved" && comment == null) return@moderator fail(422, "Нужен комментарий")
                v.put("status", status).put("moderator_comment", comment)
                if (status == "approved") users[v.getInt("user_id")]?.put("driver_verified", true)
                ok(item(v))
            }
        }
    }

    /** An object without its null fields (every object here is made through it): the app reads a JSON null as the text "null". */
    private fun obj(vararg fields: Pair<String, Any?>) = com.selnenix.vl.stubs.backend.obj(*fields.filter { it.second != null && it.second != JSONObject.NULL }.toTypedArray())

    private fun Call.user(): JSONObject? = AuthBackend.current?.userOf(this)?.also { users[it.getInt("id")] = it }
    private fun Call.withUser(work: (JSONObject) -> Reply): Reply = user()?.let(work) ?: fail(401, "Требуется вход")
    private fun Call.moderator(work: () -> Reply): Reply = if ((user()?.getInt("id") ?: 0) in moderators) work() else fail(403, "Нет доступа")
    private fun find(list: List<JSONObject>, p: Map<String, String>) = list.firstOrNull { it.getInt("id").toString() == p["id"] }
    private fun rideOf(response: JSONObject) = rides.first { it.getInt("id") == response.getInt("ride_id") }
    private fun rideDay(ride: JSONObject) = OffsetDateTime.parse(ride.getString("depart_at")).atZoneSameInstant(zone).toLocalDate()
    private fun Call.status(item: JSONObject) = query["status"]?.takeIf { it.isNotBlank() && it != "all" }?.let { it == item.getString("status") } ?: true
    private fun Call.page(items: List<JSONObject>): JSONObject {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 30
        return obj("items" to items.drop(offset).take(limit), "total" to items.size, "limit" to limit, "offset" to offset)
    }

    private fun Call.ownRide(p: Map<String, String>, change: (JSONObject) -> Unit): Reply = withUser { u ->
        val r = find(rides, p)?.takeIf { it.getInt("driver_id") == u.getInt("id") } ?: return@withUser fail(404, "Поездка не найдена")
        change(r)
        ok(ride(r, u.getInt("id")))
    }

    private fun Call.driverStep(p: Map<String, String>, from: String, change: (JSONObject) -> Unit): Reply = withUser { u ->
        val resp = find(responses, p)?.takeIf { rideOf(it).getInt("driver_id") == u.getInt("id") } ?: return@withUser fail(404, "Отклик не найден")
        if (resp.getString("status") != from) return@withUser fail(409, "Действие недоступно")
        change(resp)
        ok(response(resp))
    }

    /** The user's verification request that can still be edited, made on first use. */
    private fun editable(u: JSONObject): JSONObject? {
        val last = verifications.lastOrNull { it.getInt("user_id") == u.getInt("id") }
        if (last != null) return last.takeIf { it.getString("status") in setOf("draft", "needs_fix") }
        return obj("id" to verifications.size + 1, "user_id" to u.getInt("id"), "status" to "draft", "files" to JSONArray()).also { verifications += it }
    }

    private fun submit(u: JSONObject): Reply {
        val v = editable(u) ?: return fail(409, "Заявка уже на проверке")
        val types = v.getJSONArray("files").objects().map { it.getString("file_type") }.toSet()
        if (!types.containsAll(setOf("driver_license", "selfie_with_license"))) return fail(422, "Загрузите удостоверение и селфи с ним")
        if (v.isNull("rules_accepted_at") || !v.has("rules_accepted_at")) return fail(422, "Примите правила сервиса")
        return ok(obj("request" to v.put("status", "pending_review").put("submitted_at", OffsetDateTime.now().toString())))
    }

    private fun item(v: JSONObject) = JSONObject(v.toString()).put("user", users[v.getInt("user_id")]?.let {
        obj("id" to it.getInt("id"), "name" to name(it), "phone" to it.optString("phone"), "driver_verified" to it.optBoolean("driver_verified"))
    })

    private fun name(u: JSONObject?) = u?.let { "${it.optString("last_name")} ${it.optString("first_name")}".trim() }

    /** Ratings a person got in reviews of completed trips. */
    private fun rating(userId: Int): Pair<Double?, Int> {
        val got = responses.flatMap { it.getJSONArray("reviews").objects() }.filter { it.getInt("target_id") == userId }
        return (if (got.isEmpty()) null else got.map { it.getInt("rating") }.average()) to got.size
    }

    private fun person(id: Int, phone: Boolean): JSONObject {
        val u = users[id]
        val (avg, count) = rating(id)
        return obj("id" to id, "name" to name(u), "phone" to if (phone) u?.optString("phone") else null, "avatar_url" to u?.opt("avatar_url"),
            "rating_avg" to avg, "rating_count" to count)
    }

    /** A ride as [viewer] sees it: the driver's phone once their response is accepted, passengers for the driver. */
    private fun ride(r: JSONObject, viewer: Int): JSONObject {
        val own = r.getInt("driver_id") == viewer
        val mine = responses.lastOrNull { it.getInt("ride_id") == r.getInt("id") && it.getInt("passenger_id") == viewer }
        val v = verifications.lastOrNull { it.getInt("user_id") == r.getInt("driver_id") && it.getString("status") == "approved" }
        val driver = person(r.getInt("driver_id"), own || mine?.getString("status") in setOf("accepted", "completed"))
            .put("driver_verified", users[r.getInt("driver_id")]?.optBoolean("driver_verified") == true)
            .put("car_brand", v?.opt("car_brand")).put("car_model", v?.opt("car_model")).put("car_plate", v?.opt("license_plate"))
        val out = JSONObject(r.toString()).put("driver", driver).put("promotion", obj("is_highlighted" to r.optBoolean("is_highlighted")))
        if (mine != null) out.put("my_response", obj("id" to mine.getInt("id"), "status" to mine.getString("status"), "created_at" to mine.getString("created_at"),
            "decided_at" to mine.opt("decided_at"), "cancelled_at" to mine.opt("cancelled_at"), "completed_at" to mine.opt("completed_at")))
        if (own) {
            out.put("passengers", JSONArray(responses.filter { it.getInt("ride_id") == r.getInt("id") }.map {
                obj("response_id" to it.getInt("id"), "status" to it.getString("status"), "passenger" to person(it.getInt("passenger_id"), false))
            }))
            out.put("owner_analytics", obj("list_total_views" to r.optInt("views"), "list_unique_views" to r.optInt("views")))
        }
        return out
    }

    private fun request(r: JSONObject) = JSONObject(r.toString()).put("passenger", person(r.getInt("passenger_id"), false))

    private fun response(resp: JSONObject): JSONObject {
        val ride = rideOf(resp)
        val accepted = resp.getString("status") in setOf("accepted", "completed")
        val reviews = JSONArray(resp.getJSONArray("reviews").objects().map { JSONObject(it.toString()).put("author", obj("id" to it.getInt("author_id"))) })
        return JSONObject(resp.toString()).put("reviews", reviews)
            .put("ride", obj("id" to ride.getInt("id"), "from_city" to ride.getString("from_city"), "to_city" to ride.getString("to_city"),
                "depart_at" to ride.getString("depart_at"), "status" to ride.getString("status"), "driver" to person(ride.getInt("driver_id"), accepted)))
            .put("passenger", person(resp.getInt("passenger_id"), accepted))
    }

    private fun responsePage(list: List<JSONObject>): JSONObject {
        val counters = obj("total" to list.size, "pending" to list.count { it.getString("status") == "pending" },
            "accepted" to list.count { it.getString("status") == "accepted" }, "completed" to list.count { it.getString("status") == "completed" })
        return obj("items" to list.reversed().map(::response), "total" to list.size, "limit" to 100, "offset" to 0, "counters" to counters)
    }

    private companion object {
        const val C = "/carpool"
        const val M = "/api/mobile/carpool"
    }
}
