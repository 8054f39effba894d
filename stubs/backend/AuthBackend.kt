/*
 * Stands in for the portal's account server https://portal.example/api/mobile (AuthRepositoryImpl):
 * accounts, sessions (a Bearer token and the portal_session cookie), phone confirmation, onboarding,
 * password sign-in with a captcha for privileged accounts, password create/reset/change, the profile
 * and its edits, notifications, push tokens and organizations. Phone confirmation is a plain
 * stand-in: any valid phone, an incoming call counts as made at once and any 4-digit code is
 * accepted. Privileged (staff) accounts come from seed.json, as no user can create one; every other
 * account is made through onboarding, but for the seeded residents (seed.json's "auth_users"), one
 * with a profile photo taken before by the app's camera screen: a plain portrait drawn at start and
 * kept on the media host (CommunityMediaBackend). Other stand-ins and tests reach the running
 * instance through AuthBackend.current: userOf(call) tells who sent a request, signIn(phone) hands a
 * session to a phone (MAX sign-in), notify(...) creates a notification and credit(...) charges or
 * refunds the balance, with its operation, as the server's other services would. Balance and top-ups: token operations, card payments (the bank's checkout page
 * stands in at https://portal.example/pay/{id}: a billing stand-in, it answers unpaid, so no card
 * payment credits the balance; a test may answer paid), operator transfer requests that staff
 * accounts (seed) confirm or reject; the operator's requisites come from seed.json.
 */
package com.selnenix.vl.stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class AuthBackend(seed: JSONObject) : Area("portal.example") {
    private val cities = seed.getJSONArray("service_cities").objects()
    // Version ids as LegalBackend gives them, so documents open from the consent list.
    private val documents = seed.getJSONArray("legal_documents").objects().mapIndexed { index, doc -> JSONObject(doc.toString()).put("version_id", index + 1) }
    private val users = seed.optJSONArray("auth_users")?.objects().orEmpty().map { JSONObject(it.toString()) }.toMutableList()
    private val sessions = mutableMapOf<String, Int>()
    private val verifications = mutableMapOf<String, JSONObject>()
    private val captchas = mutableMapOf<String, Int>()
    private val notifications = mutableListOf<JSONObject>()
    private val pushTokens = mutableMapOf<String, JSONObject>()
    // Seeded organizations ("auth_organizations") are those a seller set up on the web portal; the
    // owner_user_id of each is who may run its storefront (FoodBackend asks organization()).
    private val organizations = seed.optJSONArray("auth_organizations")?.objects().orEmpty().map { JSONObject(it.toString()) }.toMutableList()
    private var nextId = (users.maxOfOrNull { it.getInt("id") } ?: 0) + 1

    init {
        current = this
        // A seeded profile photo is kept on the media host.
        users.map { it.optString("avatar_url") }.filter { it.startsWith(MEDIA) }.forEach { CommunityMediaBackend.current?.files?.set(it.removePrefix(MEDIA), portrait()) }
        post("/api/mobile/auth/login") { login(json()) }
        post("/api/mobile/auth/web-session") {
            val token = bearer() ?: return@post fail(401, "Требуется вход")
            if (token !in sessions) fail(401, "Сессия завершена") else Reply(200, "{}", cookie(token))
        }
        post("/api/mobile/auth/access/start") { start(json()) }
        get("/api/mobile/auth/access/status") {
            val v = verifications[query["verification_session_id"]] ?: return@get fail(404, "Подтверждение не найдено или истекло")
            ok(obj("status" to v.getString("status"), "verified" to (v.getString("status") == "verified"), "flow" to v.getString("flow"), "next_step" to v.optString("next_step"), "ttl_seconds" to 300))
        }
        post("/api/mobile/auth/access/confirm") {
            val body = json()
            val v = verifications[body.optString("verification_session_id")] ?: return@post fail(404, "Подтверждение не найдено или истекло")
            if (!Regex("[0-9]{4}").matches(body.optString("code"))) return@post fail(422, "Неверный код")
            v.put("status", "verified")
            ok(obj("ok" to true, "flow" to v.getString("flow"), "next_step" to v.optString("next_step")))
        }
        post("/api/mobile/auth/access/finish") { finishAccess(json()) }
        get("/api/mobile/onboarding/config") { ok(obj("enabled" to true, "verification_available" to true)) }
        post("/api/mobile/onboarding/{action}") { params -> onboarding(params.getValue("action"), json()) }
        get("/api/mobile/profile") { withUser { ok(profile(it)) } }
        post("/api/mobile/profile/contacts") { withUser { edit(it, json(), "phone", "email") } }
        post("/api/mobile/profile/address") { withUser { edit(it, json(), "region", "city", "street", "house", "flat") } }
        post("/api/mobile/profile/passport") { withUser { user ->
            val body = json()
            listOf("series", "number", "issuer", "issue_date", "code").forEach { user.put("passport_$it", body.optString(it)) }
            ok(obj("profile" to profile(user)))
        } }
        post("/api/mobile/profile/delivery-address") { withUser { user ->
            val body = json()
            if (body.optString("delivery_address").isBlank()) return@withUser fail(422, "Укажите адрес доставки")
            edit(user, body, "delivery_address", "delivery_lat", "delivery_lng", "delivery_apartment", "delivery_entrance", "delivery_floor", "delivery_intercom", "delivery_comment", "delivery_address_type")
        } }
        post("/api/mobile/profile/password") { withUser { user ->
            val body = json()
            if (user.optString("password").isEmpty() || user.optString("password") != body.optString("current_password")) return@withUser fail(422, "Неверный текущий пароль")
            passwordError(body.optString("new_password"), body.optString("new_password"))?.let { return@withUser fail(422, it) }
            user.put("password", body.optString("new_password"))
            ok(obj("profile" to profile(user)))
        } }
        post("/api/mobile/profile/avatar") { withUser { user ->
            if (body.isEmpty()) return@withUser fail(422, "Пустой файл")
            // The photo is kept on the media host, as the seeded residents' are.
            val path = "/uploads/avatars/${user.getInt("id")}-${UUID.randomUUID()}.jpg"
            CommunityMediaBackend.current?.files?.set(path, bytes)
            user.put("avatar_url", MEDIA + path)
            ok(obj("profile" to profile(user)))
        } }
        route("DELETE", "/api/mobile/profile/avatar") { withUser { user -> user.remove("avatar_url"); ok(obj("profile" to profile(user))) } }
        get("/api/mobile/notifications") { withUser { user ->
            val mine = notifications.filter { it.getInt("user_id") == user.getInt("id") }.sortedByDescending { it.getInt("id") }
            val listed = if (query["unread_only"] == "1") mine.filter { !it.getBoolean("is_read") } else mine
            val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            ok(obj(
                "items" to JSONArray(listed.drop(offset).take(limit).map { JSONObject(it.toString()).apply { remove("user_id") } }),
                "total" to listed.size, "unread_count" to mine.count { !it.getBoolean("is_read") }, "limit" to limit, "offset" to offset,
            ))
        } }
        post("/api/mobile/notifications/read-all") { withUser { user ->
            val now = now()
            notifications.filter { it.getInt("user_id") == user.getInt("id") && !it.getBoolean("is_read") }.forEach { it.put("is_read", true).put("read_at", now) }
            ok(obj("ok" to true))
        } }
        post("/api/mobile/push-tokens/register") { withUser { user ->
            val body = json()
            if (body.optString("token").isBlank() || body.optString("device_id").isBlank()) return@withUser fail(422, "Нет токена устройства")
            pushTokens[body.getString("device_id")] = obj("user_id" to user.getInt("id"), "token" to body.getString("token"), "platform" to body.optString("platform"))
            ok(obj("ok" to true))
        } }
        post("/api/mobile/push-tokens/unregister") { withUser { user ->
            val deviceId = json().optString("device_id")
            if (pushTokens[deviceId]?.getInt("user_id") == user.getInt("id")) pushTokens.remove(deviceId)
            ok(obj("ok" to true))
        } }
        get("/api/mobile/organizations") { withUser { user ->
            ok(obj("items" to JSONArray(organizations.filter { it.getInt("owner_user_id") == user.getInt("id") })))
        } }
        post("/api/mobile/organizations") { withUser { user ->
            if (!user.optBoolean("allow_organizations")) return@withUser fail(403, "Организации недоступны для аккаунта")
            saveOrganization(json(), obj("id" to organizations.size + 1, "owner_user_id" to user.getInt("id"), "tokens" to 0).also { organizations += it })
        } }
        post("/api/mobile/organizations/{id}") { params -> withUser { user ->
            val org = organizations.firstOrNull { it.getInt("id").toString() == params["id"] && it.getInt("owner_user_id") == user.getInt("id") }
                ?: return@withUser fail(404, "Организация не найдена")
            saveOrganization(json(), org)
        } }
    }

    // Balance and top-ups: the user's token operations, card payments on the checkout page that
    // stands in for the bank's (https://portal.example/pay/{id}; it answers unpaid, see [bank]), and
    // operator transfer requests that staff accounts confirm or reject.
    private val operations = mutableListOf<JSONObject>()
    private val payments = mutableListOf<JSONObject>()
    private val operatorTopups = mutableListOf<JSONObject>()
    private val requisite = seed.getJSONObject("operator_topup_requisite")

    /**
     * The bank's answer to a card payment made on its checkout page. The bank is a billing service,
     * so its stand-in answers unpaid: the payment is rejected and the balance stays. Only a test
     * may answer paid, with a function of its own.
     */
    @Volatile
    var bank: (payment: JSONObject) -> Boolean = { false }

    init {
        get("/api/mobile/tokens/operations") { withUser { user ->
            val mine = operations.filter { op -> op.getInt("user_id") == user.getInt("id") &&
                query["from"]?.let { cityDay(op) >= it } != false && query["to"]?.let { cityDay(op) <= it } != false }.reversed()
            ok(obj("items" to JSONArray(page(mine)), "total" to mine.size))
        } }
        get("/api/mobile/topups/config") { ok(obj("enabled" to true, "admin_enabled" to true, "provider_code" to "tbank", "provider_configured" to true)) }
        post("/api/mobile/topups") { withUser { user ->
            val amount = json().optInt("amount_rub")
            if (amount <= 0) return@withUser fail(422, "Укажите сумму")
            val id = payments.size + 1
            payments += obj("id" to id, "user_id" to user.getInt("id"), "amount_rub" to amount, "status" to "pending")
            ok(obj("payment_id" to id, "payment_url" to "https://portal.example/pay/$id", "crystals_amount" to amount, "status" to "pending"))
        } }
        get("/api/mobile/topups/{id}") { params -> withUser { user ->
            payments.firstOrNull { it.getInt("id").toString() == params["id"] && it.getInt("user_id") == user.getInt("id") }
                ?.let { ok(obj("status" to it.getString("status"))) } ?: fail(404, "Платёж не найден")
        } }
        // The checkout page answers as it opens (no card form to fill here), then returns to the app.
        get("/pay/{id}") { params ->
            val payment = payments.firstOrNull { it.getInt("id").toString() == params["id"] } ?: return@get fail(404, "Платёж не найден")
            if (payment.getString("status") == "pending") {
                if (bank(payment)) {
                    payment.put("status", "succeeded")
                    credit(payment.getInt("user_id"), payment.getInt("amount_rub"), "BALANCE_TOPUP", "Пополнение картой")
                } else payment.put("status", "rejected")
            }
            val outcome = if (payment.getString("status") == "succeeded") "success" else "fail"
            Reply(302, "", mapOf("Location" to "kupol://payment/$outcome/${payment.getInt("id")}"))
        }
        get("/api/mobile/operator-topups/config") { ok(obj("enabled" to true, "requisite_id" to requisite.getInt("id"), "requisite_fingerprint" to requisite.getString("fingerprint"))) }
        post("/api/mobile/operator-topups") { withUser { user ->
            val body = json()
            val amount = body.optInt("amount_rub")
            if (body.has("expected_requisite_fingerprint") && body.getString("expected_requisite_fingerprint") != requisite.getString("fingerprint")) {
                return@withUser Reply(409, obj("message" to "Реквизиты изменились", "requisites_changed" to true).toString())
            }
            if (amount < 100) return@withUser fail(422, "Минимальная сумма — 100 ₽")
            val topup = obj("id" to operatorTopups.size + 1, "user_id" to user.getInt("id"), "amount_rub" to amount, "crystals_amount" to amount,
                "status" to "created", "operator_phone" to requisite.getString("phone"), "operator_bank" to requisite.getString("bank"),
                "operator_recipient_name" to requisite.getString("recipient"), "operator_instructions" to "Комментарий к переводу: заявка №${operatorTopups.size + 1}",
                "claimed_at" to null, "failure_reason" to null, "created_at" to now())
            operatorTopups += topup
            ok(topupJson(topup))
        } }
        get("/api/mobile/operator-topups") { withUser { user ->
            val mine = operatorTopups.filter { it.getInt("user_id") == user.getInt("id") && (query["status"] == null || it.getString("status") == query["status"]) }.reversed()
            ok(obj("items" to JSONArray(page(mine).map(::topupJson)), "total" to mine.size))
        } }
        get("/api/mobile/operator-topups/{id}") { params -> withUser { user -> ownTopup(user, params)?.let { ok(topupJson(it)) } ?: fail(404, "Заявка не найдена") } }
        post("/api/mobile/operator-topups/{id}/claim") { params -> withUser { user ->
            val topup = ownTopup(user, params)?.takeIf { it.getString("status") == "created" } ?: return@withUser fail(409, "Заявку нельзя отметить оплаченной")
            ok(topupJson(topup.put("status", "pending").put("claimed_at", now())))
        } }
        post("/api/mobile/operator-topups/{id}/cancel") { params -> withUser { user ->
            val topup = ownTopup(user, params)?.takeIf { it.getString("status") == "created" } ?: return@withUser fail(409, "Заявку нельзя отменить")
            ok(topupJson(topup.put("status", "canceled")))
        } }
        get("/api/mobile/admin/operator-topups/access") { withUser { ok(obj("allowed" to it.optBoolean("privileged"))) } }
        get("/api/mobile/admin/operator-topups") { withStaff {
            val found = operatorTopups.filter { query["status"] == null || it.getString("status") == query["status"] }.reversed()
            ok(obj("items" to JSONArray(page(found).map(::topupJson)), "total" to found.size, "pending_count" to operatorTopups.count { it.getString("status") == "pending" }))
        } }
        get("/api/mobile/admin/operator-topups/{id}") { params -> withStaff { anyTopup(params)?.let { ok(obj("item" to topupJson(it))) } ?: fail(404, "Заявка не найдена") } }
        post("/api/mobile/admin/operator-topups/{id}/{action}") { params -> withStaff { staff ->
            val topup = anyTopup(params) ?: return@withStaff fail(404, "Заявка не найдена")
            val body = json()
            when (params["action"]) {
                "take", "ack" -> ok(topupJson(topup.put("taken_by", staff.getInt("id"))))
                "confirm", "reject" -> {
                    if (topup.getString("status") != "pending") return@withStaff fail(409, "Заявка уже обработана")
                    if (params["action"] == "confirm") {
                        topup.put("status", "paid")
                        credit(topup.getInt("user_id"), topup.getInt("crystals_amount"), "BALANCE_TOPUP", "Пополнение через оператора: заявка №${topup.getInt("id")}")
                    } else topup.put("status", "failed").put("failure_reason", body.optString("reason").ifBlank { "Перевод не найден" })
                    ok(topupJson(topup))
                }
                else -> fail(404, "Неизвестное действие")
            }
        } }
    }

    private fun Call.page(items: List<JSONObject>) = items.drop(query["offset"]?.toIntOrNull() ?: 0).take(query["limit"]?.toIntOrNull() ?: 50)
    private fun Call.withStaff(work: (JSONObject) -> Reply): Reply = withUser { if (it.optBoolean("privileged")) work(it) else fail(403, "Нет доступа") }
    private fun ownTopup(user: JSONObject, params: Map<String, String>) = anyTopup(params)?.takeIf { it.getInt("user_id") == user.getInt("id") }
    private fun anyTopup(params: Map<String, String>) = operatorTopups.firstOrNull { it.getInt("id").toString() == params["id"] }

    private fun topupJson(topup: JSONObject): JSONObject {
        val user = users.first { it.getInt("id") == topup.getInt("user_id") }
        val label = mapOf("created" to "Ожидает перевода", "pending" to "На проверке", "paid" to "Зачислено", "failed" to "Отклонено", "canceled" to "Отменено")
        return JSONObject(topup.toString()).put("status_label", label[topup.getString("status")])
            .put("user_name", listOf(user.optString("last_name"), user.optString("first_name")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { user.getString("phone") })
            .put("user_phone", user.getString("phone")).put("operator_requisite_title", requisite.getString("title"))
    }

    /** Adds [delta] to the user's balance and records the operation, as the server's other services charge or refund the wallet. */
    fun credit(userId: Int, delta: Int, kind: String, description: String) = synchronized(StubBackend) {
        val user = users.first { it.getInt("id") == userId }
        user.put("tokens", user.optInt("tokens") + delta)
        operations += obj("user_id" to userId, "kind" to kind, "description" to description, "delta" to delta, "created_at" to Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
    }

    /** An operation's day in the city: its created_at is kept in UTC, as the app reads it. */
    private fun cityDay(op: JSONObject) = Instant.parse(op.getString("created_at")).atZone(ZoneId.of("Asia/Vladivostok")).toLocalDate().toString()

    /** The account that sent [call] (Bearer token or portal_session cookie), or null. */
    fun userOf(call: Call): JSONObject? = synchronized(StubBackend) {
        val token = call.bearer() ?: call.headers["Cookie"].orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        sessions[token]?.let { id -> users.firstOrNull { it.getInt("id") == id } }
    }

    /** A new session for the account of [phone] (made when there is none); its token fields as sign-in gives them. */
    fun signIn(phone: String): JSONObject = synchronized(StubBackend) {
        val digits = normalize(phone) ?: error("Неверный номер телефона")
        session(userByPhone(digits) ?: newUser(digits, JSONObject()))
    }

    /** The account [id], as other services read a user's name and phone, or null. */
    fun user(id: Int): JSONObject? = synchronized(StubBackend) { users.firstOrNull { it.getInt("id") == id } }

    /** Organization [id] as kept here (owner_user_id, name ...), or null. */
    fun organization(id: Int): JSONObject? = synchronized(StubBackend) { organizations.firstOrNull { it.getInt("id") == id } }

    /** The organizations [userId] owns, as the server's other services read them. */
    fun organizationsOf(userId: Int): List<JSONObject> = synchronized(StubBackend) { organizations.filter { it.getInt("owner_user_id") == userId } }

    /** The crystal balance of [userId], as the server's other services read the wallet. */
    fun tokens(userId: Int): Int = synchronized(StubBackend) { users.firstOrNull { it.getInt("id") == userId }?.optInt("tokens") ?: 0 }

    /** A notification for [userId], as the server's other services create them. */
    fun notify(userId: Int, kind: String, title: String, message: String, link: String? = null): JSONObject = synchronized(StubBackend) {
        obj("id" to notifications.size + 1, "user_id" to userId, "kind" to kind, "title" to title, "message" to message,
            "link" to link, "is_read" to false, "created_at" to now(), "read_at" to null).also { notifications += it }
    }

    private fun Call.bearer() = headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    private fun Call.withUser(work: (JSONObject) -> Reply): Reply = userOf(this)?.let(work) ?: fail(401, "Требуется вход")

    private fun login(body: JSONObject): Reply {
        val login = body.optString("login").trim()
        val user = normalize(login)?.let(::userByPhone) ?: users.firstOrNull { it.optString("email").equals(login, true) && login.isNotEmpty() }
        // A privileged account answers nothing about its password until a captcha is solved.
        val expected = captchas.remove(body.optString("captcha_id"))
        if (user?.optBoolean("privileged") == true && (expected == null || expected != body.optString("captcha_answer").trim().toIntOrNull())) {
            val a = (2..9).random()
            val b = (2..9).random()
            val id = UUID.randomUUID().toString()
            captchas[id] = a + b
            return Reply(428, obj(
                "message" to if (body.has("captcha_id")) "Неверный ответ. Решите новый пример." else "Решите пример, чтобы продолжить вход",
                "captcha" to obj("id" to id, "prompt" to "Сколько будет $a + $b?", "expires_in" to 300),
            ).toString())
        }
        if (user == null || user.optString("password").isEmpty() || user.optString("password") != body.optString("password")) {
            return fail(401, "Неверный логин или пароль")
        }
        return signedIn(session(user))
    }

    private fun start(body: JSONObject): Reply {
        val phone = normalize(body.optString("phone")) ?: return fail(422, "Неверный номер телефона")
        val purpose = body.optString("purpose")
        val user = userByPhone(phone)
        val flow = when (purpose) {
            "mobile_onboarding" -> "mobile_onboarding"
            "password_create", "password_reset" -> {
                if (user == null) return fail(404, "Аккаунт с этим номером не найден")
                if (user.optBoolean("privileged")) return fail(409, "Для этого аккаунта нужна процедура защищённого восстановления")
                purpose
            }
            else -> if (user == null) "new_account" else "existing_account"
        }
        // An incoming call counts as made at once; a password operation confirms by a dictated code.
        val method = if (flow.startsWith("password_")) "voicepassword" else body.optString("verification_method").ifBlank { "voicepassword" }
        val id = UUID.randomUUID().toString()
        verifications[id] = obj("phone" to phone, "flow" to flow, "status" to if (method == "mango_inbound") "verified" else "pending",
            "next_step" to if (flow == "new_account") "profile" else "password")
        return ok(obj("verification_session_id" to id, "flow" to flow, "ttl_seconds" to 300, "verification_method" to method,
            "call_phone" to if (method == "mango_inbound") "+7 800 555-01-01" else null))
    }

    private fun finishAccess(body: JSONObject): Reply {
        val v = verified(body) ?: return fail(409, "Подтверждение истекло. Получите новый звонок.")
        passwordError(body.optString("password"), body.optString("password_confirm"))?.let { return fail(422, it) }
        val phone = v.getString("phone")
        val flow = v.getString("flow")
        val user = userByPhone(phone) ?: run {
            if (flow != "new_account") return fail(404, "Аккаунт не найден")
            if (body.optString("last_name").isBlank() || body.optString("first_name").isBlank()) return fail(422, "Укажите фамилию и имя")
            newUser(phone, body)
        }
        user.put("password", body.getString("password"))
        verifications.remove(body.optString("verification_session_id"))
        if (flow.startsWith("password_")) {
            notify(user.getInt("id"), "security", "Пароль изменён", "Пароль для входа на сайт задан. Если это были не вы, обратитесь в поддержку.")
            return ok(obj("ok" to true, "flow" to flow, "user_id" to user.getInt("id"), "next" to "done"))
        }
        return signedIn(session(user).put("ok", true).put("flow", flow).put("next", "home"))
    }

    private fun onboarding(action: String, body: JSONObject): Reply {
        val v = verified(body)?.takeIf { it.getString("flow") == "mobile_onboarding" } ?: return fail(409, "Подтвердите номер телефона ещё раз")
        val user = userByPhone(v.getString("phone"))
        return when (action) {
            "prepare" -> ok(prepare(v, user))
            "location" -> {
                val lat = body.optDouble("latitude")
                val lng = body.optDouble("longitude")
                if (body.optDouble("accuracy_m", 10_000.0) > 500.0) return ok(obj("resolved" to false, "reason" to "low_accuracy"))
                val (city, km) = cities.map { it to distanceKm(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }.minBy { it.second }
                val radius = city.getDouble("radius_km")
                when {
                    km <= radius -> { v.put("service_city_id", city.getInt("id")); ok(obj("resolved" to true, "service_city_id" to city.getInt("id"))) }
                    km <= radius + 5 -> ok(obj("resolved" to false, "reason" to "near_boundary"))
                    else -> ok(obj("resolved" to false, "reason" to "outside"))
                }
            }
            "finish" -> {
                if (user?.optBoolean("privileged") == true) return fail(403, "Для этого аккаунта используйте вход с паролем")
                val account = user ?: run {
                    val city = cities.firstOrNull { it.getInt("id") == v.optInt("service_city_id") } ?: return fail(409, "Сначала определите сервисный город")
                    if (body.optString("last_name").isBlank() || body.optString("first_name").isBlank()) return fail(422, "Укажите фамилию и имя")
                    val accepted = body.optJSONArray("accepted_version_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
                    if (!cityDocuments(city).all { it.getInt("version_id") in accepted }) return fail(422, "Примите все документы сервиса")
                    newUser(v.getString("phone"), body.put("service_city_id", city.getInt("id"))).also {
                        it.put("advertising_consent", body.optBoolean("advertising_consent")).put("accepted_version_ids", JSONArray(accepted))
                        notify(it.getInt("id"), "welcome", "Добро пожаловать!", "Аккаунт создан. Сервисы города уже доступны на главном экране.")
                    }
                }
                verifications.remove(body.optString("verification_session_id"))
                signedIn(session(account).put("ok", true).put("next", "home"))
            }
            else -> fail(404, "Нет такого шага")
        }
    }

    private fun prepare(v: JSONObject, user: JSONObject?): JSONObject {
        if (user != null) {
            return obj("next" to if (user.optBoolean("privileged")) "secure_login" else "authorize",
                "profile" to obj("last_name" to user.optString("last_name"), "first_name" to user.optString("first_name"), "patronymic" to user.optString("patronymic")))
        }
        val city = cities.firstOrNull { it.getInt("id") == v.optInt("service_city_id") } ?: return obj("next" to "location")
        val items = cityDocuments(city).map {
            obj("version_id" to it.getInt("version_id"), "version_number" to it.getInt("version"), "type" to it.getString("type"),
                "title" to it.getString("title"), "action" to "accept", "text" to it.getString("text"))
        }
        return obj("next" to "profile", "service_city_id" to city.getInt("id"), "service_city_name" to city.getString("name"),
            "profile" to obj("last_name" to "", "first_name" to "", "patronymic" to ""), "legal" to obj("ready" to items.isNotEmpty(), "items" to items))
    }

    private fun verified(body: JSONObject) =
        verifications[body.optString("verification_session_id")]?.takeIf { it.getString("status") == "verified" }

    private fun cityDocuments(city: JSONObject) = documents.filter { it.getString("city") == city.getString("slug") }

    private fun newUser(phone: String, body: JSONObject): JSONObject = obj(
        "id" to nextId++, "phone" to phone, "last_name" to body.optString("last_name").trim(), "first_name" to body.optString("first_name").trim(),
        "patronymic" to body.optString("patronymic").trim(), "service_city_id" to body.optInt("service_city_id"),
    ).also { users += it }

    private fun userByPhone(phone: String) = users.firstOrNull { it.getString("phone") == phone }

    private fun session(user: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.getInt("id")
        return obj("access_token" to token, "refresh_token" to UUID.randomUUID().toString(), "user_id" to user.getInt("id"))
    }

    private fun signedIn(session: JSONObject) = Reply(200, session.toString(), cookie(session.getString("access_token")))

    private fun cookie(token: String) = mapOf("Set-Cookie" to "$COOKIE=$token; Path=/; Secure; HttpOnly")

    private fun profile(user: JSONObject): JSONObject {
        val city = cities.firstOrNull { it.getInt("id") == user.optInt("service_city_id") }
        return JSONObject(user.toString()).apply {
            remove("password"); remove("privileged"); remove("accepted_version_ids")
            put("phone_verified", true).put("has_password", user.optString("password").isNotEmpty())
            put("service_city_name", city?.getString("name")).put("service_city_slug", city?.getString("slug"))
            put("service_city_timezone", city?.optString("timezone"))
        }
    }

    private fun edit(user: JSONObject, body: JSONObject, vararg keys: String): Reply {
        keys.forEach { user.put(it, body.opt(it)) }
        return ok(obj("profile" to profile(user)))
    }

    private fun saveOrganization(body: JSONObject, org: JSONObject): Reply {
        if (body.optString("name").isBlank()) return fail(422, "Укажите название организации")
        listOf("name", "inn", "ogrn", "address", "director_fio").forEach { org.put(it, body.optString(it).trim()) }
        return ok(org)
    }

    private fun passwordError(password: String, confirmation: String) = when {
        password.length !in 10..200 -> "Пароль должен содержать от 10 до 200 символов"
        password != confirmation -> "Пароли не совпадают"
        else -> null
    }

    fun normalize(phone: String): String? {
        val digits = phone.filter { it.isDigit() }.let { if (it.length == 11 && it.startsWith("8")) "7" + it.drop(1) else it }
        return digits.takeIf { it.length == 11 && it.startsWith("7") }
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dy = (lat2 - lat1) * 111.0
        val dx = (lng2 - lng1) * 111.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private fun now() = OffsetDateTime.now(ZoneId.of("Asia/Vladivostok")).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** A plain portrait, as a PNG: head and shoulders on a blue ground. */
    private fun portrait(): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0x1976D2)
            fillRect(0, 0, 256, 256)
            color = Color(0xF1C27D)
            fillOval(88, 40, 80, 100)
            fillOval(40, 160, 176, 160)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        private const val COOKIE = "portal_session"
        private const val MEDIA = "https://media.example"

        /** The instance of the running stand-in, made afresh at every start. */
        @Volatile
        var current: AuthBackend? = null
            private set
    }
}
