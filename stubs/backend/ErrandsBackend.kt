/*
 * Stands in for the errand service of the courier backend https://courier-backend.example/api/mobile/errands
 * (ErrandsApi): a customer publishes an errand (delivery or purchase) in the city of the account; every
 * signed-in account can work as a courier: the published errands of the city are offered to it, it
 * accepts one (the acceptance fee is taken from its token balance), moves it through the statuses to
 * completion and shares its location; both sides chat (text and photos), the customer marks a purchase
 * payment sent and the courier received, the customer raises the reward or cancels, either side opens a
 * dispute and reviews the other. The tariffs of the cities and the couriers' starting token balance come
 * from seed.json ("errand_tariffs", "errand_courier_start_tokens"): no user can set them from the app.
 * The user is the account of the request's session (AuthBackend.userOf).
 */
package com.selnenix.vl.stubs.backend

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ErrandsBackend(seed: JSONObject) : Area("courier-backend.example") {
    private val cities = seed.getJSONArray("service_cities").objects()
    private val tariffs = seed.optJSONObject("errand_tariffs") ?: JSONObject()
    private val startTokens = seed.optInt("errand_courier_start_tokens")
    /** Every errand as the app reads it, plus the owner's "customer_id"/"courier_id" fields. */
    val errands = mutableListOf<JSONObject>()
    val balances = mutableMapOf<Int, Int>()
    private val messages = mutableMapOf<Int, MutableList<JSONObject>>()
    private val locations = mutableMapOf<Int, JSONObject>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val openedBy = mutableMapOf<Int, MutableSet<Int>>()
    /** The accounts seen in requests (AuthBackend's records), by id. */
    private val users = mutableMapOf<Int, JSONObject>()
    private var nextMessageId = 1

    init {
        get("$BASE/config") { withUser { user ->
            val city = cityOf(user)
            val tariff = tariffs.optJSONObject(city.getString("slug"))
            ok(obj("available" to (tariff != null), "city_id" to city.getInt("id"), "city_name" to city.getString("name"),
                "timezone" to city.optString("timezone"), "tariff" to tariff, "reason" to if (tariff == null) "Поручения в вашем городе пока недоступны" else null))
        } }
        get("$BASE/my") { withUser { user ->
            val active = query["active"] != "0"
            list(user, errands.filter { it.getInt("customer_id") == user.getInt("id") && isFinal(it) != active })
        } }
        post(BASE) { withUser { user -> create(user, json()) } }
        get("$BASE/courier/available") { withUser { user ->
            val city = cityOf(user)
            val tariff = tariffs.optJSONObject(city.getString("slug")) ?: JSONObject()
            val id = user.getInt("id")
            val items = errands.filter { it.getString("status") == "published" && it.getInt("service_city_id") == city.getInt("id") && it.getInt("customer_id") != id }
            ok(JSONObject(list(user, items).body).put("fee_tokens", tariff.optInt("fee_tokens")).put("balance_tokens", balance(id))
                .put("minimum_balance_tokens", tariff.optInt("minimum_balance_tokens")).put("active_limit", tariff.optInt("active_limit"))
                .put("active_count", errands.count { it.optInt("courier_id") == id && !isFinal(it) }).put("has_payment_details", true))
        } }
        get("$BASE/courier/mine") { withUser { user -> list(user, errands.filter { it.optInt("courier_id") == user.getInt("id") }) } }
        get("$BASE/courier/stats") { withUser { user -> ok(stats(user.getInt("id"))) } }
        get("$BASE/media/{key}") { params -> photos[params["key"]]?.let { Reply(200, "", bytes = it) } ?: fail(404, "Файл не найден") }
        get("$BASE/{id}") { params -> withErrand(params) { user, e ->
            if (e.getInt("customer_id") != user.getInt("id")) openedBy.getOrPut(e.getInt("id")) { mutableSetOf() } += user.getInt("id")
            ok(view(e, user))
        } }
        get("$BASE/{id}/chat") { params -> withErrand(params) { user, e -> ok(chat(e, user)) } }
        post("$BASE/{id}/chat") { params -> withErrand(params) { user, e ->
            if (!isParticipant(e, user)) return@withErrand fail(403, "Чат доступен только участникам")
            if (isFinal(e)) return@withErrand fail(409, "Чат закрыт")
            val body = json()
            val text = body.optString("text").trim()
            val file = body.optString("file").takeIf { !body.isNull("file") && it.isNotBlank() }
            if (text.isEmpty() && file == null) return@withErrand fail(422, "Пустое сообщение")
            messages.getOrPut(e.getInt("id")) { mutableListOf() } += obj("id" to nextMessageId++, "sender_id" to user.getInt("id"),
                "sender_role" to if (user.getInt("id") == e.optInt("courier_id")) "courier" else "customer", "sender_name" to name(user),
                "text" to text.ifEmpty { null }, "photo_url" to file?.let { "https://$host$BASE/media/$it" }, "created_at" to now())
            ok(chat(e, user))
        } }
        post("$BASE/{id}/chat/photo") { params -> withErrand(params) { user, e ->
            if (!isParticipant(e, user)) return@withErrand fail(403, "Чат доступен только участникам")
            if (bytes.isEmpty()) return@withErrand fail(422, "Пустой файл")
            val key = "e${e.getInt("id")}-${photos.size + 1}-${query["file_name"].orEmpty()}"
            photos[key] = bytes
            ok(obj("file" to key))
        } }
        post("$BASE/{id}/chat/read") { params -> withErrand(params) { user, e ->
            messages[e.getInt("id")].orEmpty().filter { it.getInt("id") <= json().optInt("last_id") && it.getInt("sender_id") != user.getInt("id") }
                .forEach { it.put("read", true) }
            ok(obj("ok" to true))
        } }
        get("$BASE/{id}/location") { params -> withErrand(params) { user, e ->
            if (!isParticipant(e, user)) return@withErrand fail(403, "Нет доступа")
            val point = locations[e.getInt("id")] ?: return@withErrand ok(obj("location" to null))
            val toPickup = e.getString("status") in setOf("accepted", "to_pickup", "at_pickup")
            val lat = e.getDouble(if (toPickup) "pickup_lat" else "dropoff_lat")
            val lng = e.getDouble(if (toPickup) "pickup_lng" else "dropoff_lng")
            ok(obj("location" to JSONObject(point.toString()).put("target_lat", lat).put("target_lng", lng)
                .put("distance_to_target_m", (distanceKm(point.getDouble("lat"), point.getDouble("lng"), lat, lng) * 1000).roundToInt())))
        } }
        post("$BASE/{id}/location") { params -> withErrand(params) { user, e ->
            if (e.optInt("courier_id") != user.getInt("id") || !e.getBoolean("tracking_active")) return@withErrand fail(409, "Поручение не отслеживается")
            val body = json()
            // The courier's app sends the time in UTC; it is given back in the city's time, as the other times.
            locations[e.getInt("id")] = obj("lat" to body.getDouble("lat"), "lng" to body.getDouble("lng"),
                "recorded_at" to (body.optString("recorded_at").takeIf { it.isNotBlank() }?.let { local(OffsetDateTime.parse(it)) } ?: now()))
            ok(obj("ok" to true))
        } }
        post("$BASE/{id}/{action}") { params -> withErrand(params) { user, e -> act(params.getValue("action"), user, e, this) } }
    }

    private fun create(user: JSONObject, body: JSONObject): Reply {
        val city = cityOf(user)
        val tariff = tariffs.optJSONObject(city.getString("slug")) ?: return fail(422, "Поручения в вашем городе пока недоступны")
        val reward = body.optInt("reward_kopecks")
        if (reward < tariff.optInt("min_reward_kopecks") || reward > tariff.optInt("max_reward_kopecks", Int.MAX_VALUE)) return fail(422, "Сумма вне допустимого диапазона")
        if (body.optString("description").isBlank()) return fail(422, "Опишите, что нужно сделать")
        if (body.optString("pickup_address").isBlank() || body.optString("dropoff_address").isBlank()) return fail(422, "Укажите адреса")
        val id = (errands.maxOfOrNull { it.getInt("id") } ?: 0) + 1
        val e = JSONObject(body.toString()).put("id", id).put("public_code", "П-%05d".format(id)).put("status", "published")
            .put("customer_id", user.getInt("id")).put("service_city_id", city.getInt("id")).put("tracking_active", false)
            .put("acceptance_fee_tokens", tariff.optInt("fee_tokens")).put("fee_status", "none").put("created_at", now())
            .put("events", JSONArray()).put("disputes", JSONArray()).put("reviews", JSONArray())
        event(e, "published", null, "published")
        errands += e
        return ok(view(e, user))
    }

    private fun act(action: String, user: JSONObject, e: JSONObject, call: Call): Reply {
        val body = call.json()
        val me = user.getInt("id")
        val isCustomer = e.getInt("customer_id") == me
        val isCourier = e.optInt("courier_id") == me
        val status = e.getString("status")
        when (action) {
            "accept" -> {
                if (status != "published") return fail(409, "Поручение уже недоступно")
                if (isCustomer) return fail(403, "Нельзя принять своё поручение")
                val tariff = tariffs.optJSONObject(cityOf(user).getString("slug")) ?: JSONObject()
                val fee = e.getInt("acceptance_fee_tokens")
                if (balance(me) < maxOf(fee, tariff.optInt("minimum_balance_tokens"))) return fail(402, "Недостаточно 💎 на балансе")
                val limit = tariff.optInt("active_limit")
                if (limit > 0 && errands.count { it.optInt("courier_id") == me && !isFinal(it) } >= limit) return fail(409, "Достигнут лимит активных поручений")
                balances[me] = balance(me) - fee
                e.put("courier_id", me).put("fee_tokens", fee).put("fee_status", "charged").put("tracking_active", true)
                move(e, "accepted", "accepted")
            }
            "status" -> {
                if (!isCourier) return fail(403, "Статус меняет только курьер")
                val next = body.optString("status")
                if (FLOW.indexOf(next) != FLOW.indexOf(status) + 1 || FLOW.indexOf(status) < 0) return fail(409, "Нельзя перейти в этот статус")
                move(e, next, next)
                if (next == "completed") e.put("tracking_active", false)
            }
            "payment-sent" -> {
                if (!isCustomer || e.isNull("purchase_budget_kopecks")) return fail(409, "Оплата покупки не предусмотрена")
                val amount = body.optInt("amount_kopecks")
                if (amount <= 0 || amount > e.getInt("purchase_budget_kopecks")) return fail(422, "Сумма больше бюджета")
                e.put("purchase_paid_kopecks", amount).put("purchase_payment_sent_at", now())
                event(e, "purchase_payment_sent", status, status)
            }
            "payment-received" -> {
                if (!isCourier || e.isNull("purchase_payment_sent_at")) return fail(409, "Заказчик ещё не перевёл деньги")
                e.put("purchase_payment_received_at", now())
                event(e, "purchase_payment_received", status, status)
            }
            "cancel" -> {
                val asCourier = body.optBoolean("as_courier")
                if (asCourier && !isCourier || !asCourier && !isCustomer) return fail(403, "Нет доступа")
                if (isFinal(e) || FLOW.indexOf(status) >= FLOW.indexOf("picked_up")) return fail(409, "Поручение уже нельзя отменить")
                e.put("cancel_reason", body.optString("reason")).put("tracking_active", false)
                move(e, if (asCourier) "canceled_courier" else "canceled_customer", "canceled")
                // The courier gets the fee back when the customer cancels after acceptance.
                if (!asCourier && e.optString("fee_status") == "charged") {
                    balances[e.getInt("courier_id")] = balance(e.getInt("courier_id")) + e.getInt("fee_tokens")
                    e.put("fee_status", "refunded")
                    event(e, "fee_refunded", null, null)
                }
            }
            "reward" -> {
                val tariff = tariffs.optJSONObject(cityOf(user).getString("slug")) ?: JSONObject()
                val reward = body.optInt("reward_kopecks")
                val previous = e.getInt("reward_kopecks")
                if (!isCustomer || status != "published") return fail(409, "Оплату можно поднять только до принятия")
                if (reward <= previous || reward > tariff.optInt("max_reward_kopecks", Int.MAX_VALUE)) return fail(422, "Недопустимая сумма")
                e.put("reward_kopecks", reward)
                event(e, "reward_increased", status, status).put("previous_kopecks", previous).put("new_kopecks", reward)
            }
            "dispute" -> {
                if (!isCustomer && !isCourier) return fail(403, "Нет доступа")
                val disputes = e.getJSONArray("disputes")
                disputes.put(obj("id" to disputes.length() + 1, "status" to "open", "reason" to body.optString("reason"), "resolution" to null, "created_at" to now(), "author_id" to me))
                event(e, "dispute_opened", status, status)
            }
            "review" -> {
                if (!canReview(e, user)) return fail(409, "Оценку уже нельзя оставить")
                val reviews = e.getJSONArray("reviews")
                reviews.put(obj("id" to errands.sumOf { it.getJSONArray("reviews").length() } + 1, "role" to if (isCourier) "courier" else "customer",
                    "rating" to body.optInt("rating").coerceIn(1, 5), "comment" to body.optString("comment").takeIf { !body.isNull("comment") && it.isNotBlank() },
                    "author_user_id" to me, "created_at" to now()))
                event(e, "review_created", status, status)
            }
            else -> return fail(404, "Нет такого действия")
        }
        return ok(view(e, user))
    }

    private fun view(e: JSONObject, user: JSONObject): JSONObject {
        val me = user.getInt("id")
        val courierId = e.optInt("courier_id")
        val reviews = e.getJSONArray("reviews").objects()
        val v = JSONObject(e.toString())
        listOf("customer_id", "courier_id", "service_city_id").forEach { v.remove(it) }
        // Contacts are shown to the customer and, once accepted, to the courier.
        val seesContacts = e.getInt("customer_id") == me || courierId == me
        if (!seesContacts) listOf("pickup_contact_phone", "dropoff_contact_phone").forEach { v.remove(it) }
        v.put("customer", person(e.getInt("customer_id"), "customer", seesContacts))
        v.put("courier", if (courierId > 0) person(courierId, "courier", seesContacts) else null)
        if (courierId > 0 && !e.isNull("purchase_budget_kopecks") && e.optString("purchase_settlement") == "prepaid_transfer") {
            v.put("courier_payment", obj("sbp_phone" to user(courierId)?.optString("phone"), "bank_name" to null))
        }
        v.put("can_review", canReview(e, user))
        v.put("my_review", reviews.firstOrNull { it.getInt("author_user_id") == me })
        val opens = openedBy[e.getInt("id")].orEmpty().size
        v.put("views", obj("couriers" to opens, "opens" to opens, "suggest_reward_increase" to (e.getString("status") == "published" && opens >= 3)))
        return v
    }

    private fun chat(e: JSONObject, user: JSONObject) = obj(
        "closed" to isFinal(e),
        "messages" to messages[e.getInt("id")].orEmpty().map { m ->
            JSONObject(m.toString()).put("is_mine", m.getInt("sender_id") == user.getInt("id")).apply { remove("sender_id") }
        },
    )

    private fun stats(courierId: Int): JSONObject {
        val mine = errands.filter { it.optInt("courier_id") == courierId }
        val reviews = mine.flatMap { e -> e.getJSONArray("reviews").objects().filter { it.getString("role") == "customer" }.map { e to it } }
        return obj(
            "rating" to rating(reviews.map { it.second }),
            "breakdown" to JSONObject(reviews.groupingBy { it.second.getInt("rating").toString() }.eachCount()),
            "completed_count" to mine.count { it.getString("status") == "completed" },
            "canceled_count" to mine.count { it.getString("status") == "canceled_courier" },
            "earned_kopecks" to mine.filter { it.getString("status") == "completed" }.sumOf { it.getInt("reward_kopecks") },
            "fee_spent_tokens" to mine.filter { it.optString("fee_status") == "charged" }.sumOf { it.getInt("fee_tokens") },
            "reviews" to reviews.map { (e, r) ->
                obj("id" to r.getInt("id"), "rating" to r.getInt("rating"), "comment" to r.opt("comment"), "created_at" to r.getString("created_at"),
                    "public_code" to e.getString("public_code"), "author_name" to (user(r.getInt("author_user_id"))?.let(::name) ?: "Заказчик"))
            },
        )
    }

    private fun person(id: Int, role: String, withPhone: Boolean): JSONObject {
        val u = user(id)
        // A person's rating: the reviews others left about them in this role.
        val about = errands.filter { (if (role == "courier") it.optInt("courier_id") else it.getInt("customer_id")) == id }
            .flatMap { it.getJSONArray("reviews").objects() }.filter { it.getInt("author_user_id") != id }
        return obj("id" to id, "name" to (u?.let(::name) ?: ""), "phone" to if (withPhone) u?.optString("phone") else null, "rating" to rating(about))
    }

    private fun rating(reviews: List<JSONObject>) =
        obj("avg" to if (reviews.isEmpty()) null else reviews.map { it.getInt("rating") }.average(), "count" to reviews.size)

    private fun canReview(e: JSONObject, user: JSONObject) = e.getString("status") == "completed" && isParticipant(e, user) &&
        e.getJSONArray("reviews").objects().none { it.getInt("author_user_id") == user.getInt("id") }

    private fun move(e: JSONObject, status: String, type: String) {
        val from = e.getString("status")
        e.put("status", status)
        event(e, type, from, status)
    }

    private fun event(e: JSONObject, type: String, from: String?, to: String?): JSONObject =
        obj("type" to type, "from_status" to from, "to_status" to to, "note" to null, "created_at" to now()).also { e.getJSONArray("events").put(it) }

    private fun list(user: JSONObject, items: List<JSONObject>) = ok(obj("items" to items.sortedByDescending { it.getInt("id") }.map { view(it, user) }))

    private fun Call.withUser(work: (JSONObject) -> Reply): Reply =
        AuthBackend.current?.userOf(this)?.also { users[it.getInt("id")] = it }?.let(work) ?: fail(401, "Требуется вход")

    private fun Call.withErrand(params: Map<String, String>, work: Call.(JSONObject, JSONObject) -> Reply): Reply = withUser { user ->
        val e = errands.firstOrNull { it.getInt("id").toString() == params["id"] } ?: return@withUser fail(404, "Поручение не найдено")
        // A published errand is open to every courier; later only to its customer and courier.
        if (e.getString("status") != "published" && !isParticipant(e, user)) fail(404, "Поручение не найдено") else work(user, e)
    }

    private fun isParticipant(e: JSONObject, user: JSONObject) = user.getInt("id").let { it == e.getInt("customer_id") || it == e.optInt("courier_id") }
    private fun isFinal(e: JSONObject) = e.getString("status").let { it == "completed" || it == "expired" || it.startsWith("canceled") }
    private fun balance(id: Int) = balances.getOrPut(id) { startTokens }
    private fun user(id: Int) = users[id]
    private fun name(u: JSONObject) = listOf(u.optString("first_name"), u.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
    private fun cityOf(user: JSONObject) = cities.firstOrNull { it.getInt("id") == user.optInt("service_city_id") } ?: cities.first()
    private fun now() = local(OffsetDateTime.now())
    private fun local(t: OffsetDateTime) = t.atZoneSameInstant(ZoneId.of("Asia/Vladivostok")).truncatedTo(ChronoUnit.SECONDS).toOffsetDateTime().toString()

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dy = (lat2 - lat1) * 111.0
        val dx = (lng2 - lng1) * 111.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    companion object {
        const val BASE = "/api/mobile/errands"
        /** The courier's statuses in order. */
        private val FLOW = listOf("accepted", "to_pickup", "at_pickup", "picked_up", "to_dropoff", "completed")
    }
}
