/*
 * Stands in for the MAX messenger bridge of https://backend.example/api/integrations/max-customer
 * (MaxCustomerApi, native Android sign-in) and, through its webhook, for the MAX messenger itself.
 * The bridge's settings come from seed.json ("max_customer"). Sign-in sessions live in memory:
 *  GET  /config                              the bridge settings
 *  POST /android-login/start {code_challenge} a session with an id, a two-digit match code and its
 *       https://max.ru/BOT?start=ID link (the S256 challenge is kept)
 *  POST /webhook {start, match_code, phone}  what MAX sends when its user opens that link and picks
 *       the match code: the session is confirmed for the MAX account's phone
 *  POST /android-login/redeem {session_id, code_verifier}  pending until confirmed; then once the
 *       session of that phone's account (AuthBackend.signIn), afterwards "redeemed" without tokens
 *  POST /android-login/cancel {session_id, code_verifier}
 * A wrong verifier is refused; a session lives 300 s.
 * Linking a signed-in account (MaxCustomerApi's /api/mobile/max-customer, Bearer token or portal cookie,
 * AuthBackend.userOf):
 *  POST /api/mobile/max-customer/link-code   a one-time https://max.ru/BOT?start=link-… link (600 s)
 *  GET  /api/mobile/max-customer/status      available (the bridge is enabled), linked, linked_at, bot_url
 *  POST /api/mobile/max-customer/unlink      drops the link: linked false
 * and the webhook with {start: link-…, phone} (MAX's user opened the link and confirmed) links that
 * account to the MAX account of the phone; a used or expired link is refused.
 */
package com.selnenix.vl.stubs.backend

import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class MaxBackend(seed: JSONObject) : Area("backend.example") {
    private class Session(val id: String, val challenge: String, val matchCode: String, val expiresAt: Long) {
        var status = "pending"
        var phone: String? = null
    }

    private class LinkCode(val userId: Int, val expiresAt: Long)

    private val config = seed.getJSONObject("max_customer")
    private val sessions = mutableMapOf<String, Session>()
    private val linkCodes = mutableMapOf<String, LinkCode>()
    /** Linked accounts: user id to the MAX account's phone and when it was linked. */
    private val links = mutableMapOf<Int, Pair<String, String>>()

    init {
        get("$BASE/config") { ok(config) }
        post("$BASE/android-login/start") {
            val challenge = json().optString("code_challenge")
            if (challenge.length < 43) return@post fail(422, "Неверный code_challenge")
            val session = Session(UUID.randomUUID().toString(), challenge, "%02d".format((10..99).random()), System.currentTimeMillis() + TTL_MS)
            sessions[session.id] = session
            ok(obj("session_id" to session.id, "match_code" to session.matchCode, "expires_in" to TTL_MS / 1000,
                "max_url" to "https://max.ru/${config.getString("bot_username")}?start=${session.id}"))
        }
        post("$BASE/webhook") {
            val body = json()
            if (body.optString("start").startsWith(LINK_PREFIX)) {
                val code = linkCodes.remove(body.optString("start"))?.takeIf { System.currentTimeMillis() <= it.expiresAt }
                    ?: return@post fail(404, "Ссылка привязки недействительна")
                if (body.optString("phone").isBlank()) return@post fail(422, "Нет телефона аккаунта MAX")
                links[code.userId] = body.getString("phone") to OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString()
                return@post ok(obj("ok" to true))
            }
            val session = live(body.optString("start")) ?: return@post fail(404, "Сессия входа не найдена")
            if (session.status != "pending") return@post fail(409, "Вход уже завершён")
            if (body.optString("match_code") != session.matchCode) return@post fail(422, "Код не совпадает")
            session.status = "confirmed"
            session.phone = body.getString("phone")
            ok(obj("ok" to true))
        }
        post("$BASE/android-login/redeem") {
            val session = owned(json()) ?: return@post fail(404, "Сессия входа не найдена")
            when (session.status) {
                "pending" -> ok(obj("status" to "pending"))
                "confirmed" -> {
                    session.status = "redeemed"
                    val tokens = AuthBackend.current!!.signIn(session.phone!!)
                    ok(obj("status" to "redeemed", "access_token" to tokens.getString("access_token"), "refresh_token" to tokens.getString("refresh_token")))
                }
                else -> ok(obj("status" to session.status))
            }
        }
        post("$BASE/android-login/cancel") {
            owned(json())?.takeIf { it.status == "pending" || it.status == "confirmed" }?.status = "cancelled"
            ok(obj("ok" to true))
        }
        post("$MOBILE/link-code") { withUser { id ->
            if (!config.optBoolean("enabled")) return@withUser fail(404, "Сервис MAX недоступен")
            val code = LINK_PREFIX + UUID.randomUUID().toString().replace("-", "")
            linkCodes[code] = LinkCode(id, System.currentTimeMillis() + LINK_TTL_MS)
            ok(obj("url" to "$botUrl?start=$code", "expires_in_seconds" to LINK_TTL_MS / 1000))
        } }
        get("$MOBILE/status") { withUser { id ->
            ok(obj("available" to config.optBoolean("enabled"), "linked" to (id in links), "linked_at" to links[id]?.second, "bot_url" to botUrl))
        } }
        post("$MOBILE/unlink") { withUser { id -> links.remove(id); ok(obj("linked" to false)) } }
    }

    private val botUrl get() = "https://max.ru/${config.getString("bot_username")}"

    private fun Call.withUser(work: (Int) -> Reply): Reply =
        AuthBackend.current?.userOf(this)?.getInt("id")?.let(work) ?: fail(401, "Требуется вход")

    private fun live(id: String) = sessions[id]?.also { if (System.currentTimeMillis() > it.expiresAt && it.status == "pending") it.status = "expired" }

    /** The session whose challenge the verifier answers (S256), or null. */
    private fun owned(body: JSONObject): Session? {
        val session = live(body.optString("session_id")) ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("code_verifier").toByteArray(Charsets.US_ASCII))
        return session.takeIf { Base64.getUrlEncoder().withoutPadding().encodeToString(digest) == it.challenge }
    }

    private companion object {
        const val BASE = "/api/integrations/max-customer"
        const val MOBILE = "/api/mobile/max-customer"
        const val TTL_MS = 300_000L
        const val LINK_TTL_MS = 600_000L
        const val LINK_PREFIX = "link-"
    }
}
