/*
 * Talks to the backend's MAX bridge over plain HttpURLConnection with JSON bodies. It covers a
 * PKCE-style native login, where startLogin sends a code challenge and returns a session id and
 * deeplink, and redeemLogin is then polled with the same session id and verifier until it stops
 * returning Pending; cancelLogin abandons the session. It also covers linking and unlinking MAX
 * for an already signed-in user. Every call goes through request, which returns a status code plus
 * a parsed JSON object or null, uses -1 for failures during the exchange, and hands non-2xx
 * replies to AppUpdateGate.
 */
package com.selnenix.vl.maxcustomer

import com.selnenix.vl.AppUpdateGate
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/** Клиент MAX-customer bridge для native Android-входа и привязки MAX. */
object MaxCustomerApi {
    private const val API_BASE = "https://backend.example/api"
    /**
     * Applied to both connect and read, so one call can wait about 30 seconds in total before
     * failing.
     */
    private const val NETWORK_TIMEOUT_MS = 15_000

    /** Публичная конфигурация MAX bridge. */
    data class Config(
        val enabled: Boolean,
        val androidLoginEnabled: Boolean,
        val botUsername: String,
    )

    /** Старт native MAX-входа: deeplink для открытия мессенджера. */
    data class LoginStart(
        val sessionId: String,
        val matchCode: String,
        val maxUrl: String,
        val expiresInSec: Int,
    )

    /** Результат опроса/обмена native MAX-входа. */
    sealed interface RedeemResult {
        /** Вход ещё не подтверждён. */
        data object Pending : RedeemResult
        /** Вход завершён: получен Bearer-токен. */
        data class Redeemed(val accessToken: String, val refreshToken: String?) : RedeemResult
        /** Сессия больше недоступна; [status] — её итоговый статус. */
        data class Finished(val status: String) : RedeemResult
        /** Ошибка; при [transient] стоит повторить. */
        data class Failed(val message: String, val transient: Boolean) : RedeemResult
    }

    /**
     * Ссылка авторизованного пользователя на открытие чата бота из приложения.
     * [expiresInSec] — срок жизни ссылки в секундах, полученный от сервера.
     */
    data class LinkCode(val url: String, val expiresInSec: Int)

    /** Состояние связки сессии с MAX, полученное с сервера. */
    data class LinkStatus(
        val available: Boolean,
        val linked: Boolean,
        val linkedAt: String?,
        val botUrl: String,
    )

    /** Публичный статус MAX bridge. Сбой сети/сервиса возвращает null. */
    fun fetchConfig(): Config? {
        /**
         * Errors during the exchange come back as code -1 with a null body, which makes this
         * return null rather than throw.
         */
        val response = request("GET", "$API_BASE/integrations/max-customer/config", body = null)
        val body = response.body ?: return null
        if (response.code !in 200..299) return null
        /**
         * Missing flags default to false, so an empty object yields a disabled config rather than
         * an error.
         */
        return Config(
            enabled = body.optBoolean("enabled", false),
            androidLoginEnabled = body.optBoolean("android_login_enabled", false),
            botUsername = body.optString("bot_username", ""),
        )
    }

    /** Стартует native MAX-вход для переданного challenge. */
    fun startLogin(codeChallenge: String): LoginStart {
        val response = request(
            method = "POST",
            url = "$API_BASE/integrations/max-customer/android-login/start",
            body = JSONObject().put("code_challenge", codeChallenge),
        )
        val body = response.body
        if (response.code !in 200..299 || body == null) {
            throw IllegalStateException(errorOf(response, "Вход через MAX сейчас недоступен"))
        }
        val url = body.optString("max_url", "")
        // A missing max_url becomes "" and goes through the same MaxLoginPkce.isMaxUrl check; a
        // rejected URL makes error throw IllegalStateException.
        if (!MaxLoginPkce.isMaxUrl(url)) error("Сервер вернул неверную ссылку")
        // Absent fields are not rejected: sessionId and matchCode fall back to "" and expiresInSec
        // to 300.
        return LoginStart(
            sessionId = body.optString("session_id", ""),
            matchCode = body.optString("match_code", ""),
            maxUrl = url,
            expiresInSec = body.optInt("expires_in", 300),
        )
    }

    /**
     * Опрашивает native MAX-сессию и обменивает её по verifier на токены.
     * [RedeemResult.Pending] — пока вход не подтверждён.
     */
    fun redeemLogin(sessionId: String, verifier: String): RedeemResult {
        // Exceptions that request lets through, such as those from building the URL or opening the
        // connection, become a retryable failure here instead of reaching the poller.
        val response = try {
            request(
                method = "POST",
                url = "$API_BASE/integrations/max-customer/android-login/redeem",
                body = JSONObject()
                    .put("session_id", sessionId)
                    .put("code_verifier", verifier),
            )
        } catch (e: Exception) {
            return RedeemResult.Failed("Нет связи с сервером", transient = true)
        }
        // Code -1, 429 and any 5xx are treated as retryable so polling can continue; for example,
        // 503 gives Failed(transient = true), while 404 goes on to the non-transient failure
        // below.
        if (response.code == -1 || response.code == 429 || response.code >= 500) {
            return RedeemResult.Failed("Нет связи с сервером", transient = true)
        }
        val body = response.body
        if (response.code in 200..299 && body != null) {
            // An unknown status ends the session under its own name, for example "cancelled" gives
            // Finished("cancelled"), and a missing or blank status is reported as "expired".
            return when (val status = body.optString("status", "")) {
                "pending" -> RedeemResult.Pending
                "redeemed" -> {
                    val access = body.optString("access_token", "")
                    if (access.isBlank()) {
                        // Без токена в ответе сессия считается завершённой.
                        RedeemResult.Finished("redeemed")
                    } else {
                        // A blank or absent refresh token is passed on as null.
                        val refresh = body.optString("refresh_token", "")
                            .takeIf { it.isNotBlank() }
                        RedeemResult.Redeemed(access, refresh)
                    }
                }
                else -> RedeemResult.Finished(status.ifBlank { "expired" })
            }
        }
        // Reached for other 4xx codes and for a 2xx reply whose body is not a JSON object.
        return RedeemResult.Failed(
            errorOf(response, "Не удалось завершить вход"),
            transient = false,
        )
    }

    /** Best-effort отмена native MAX-сессии; ошибки игнорируются. */
    fun cancelLogin(sessionId: String, verifier: String) {
        // Both exceptions and the response are discarded, so a server rejection of the cancel is
        // never reported.
        runCatching {
            request(
                method = "POST",
                url = "$API_BASE/integrations/max-customer/android-login/cancel",
                body = JSONObject()
                    .put("session_id", sessionId)
                    .put("code_verifier", verifier),
            )
        }
    }

    /** Запрашивает одноразовую ссылку для привязки MAX к текущей авторизованной сессии. */
    fun issueLinkCode(accessToken: String?, sessionCookie: String?): LinkCode {
        // Either credential may be null or blank; request then leaves out that header.
        val response = request(
            "POST",
            "$API_BASE/mobile/max-customer/link-code",
            body = JSONObject(),
            bearerToken = accessToken,
            cookie = sessionCookie,
        )
        val body = response.body
        // Checked before the generic failure, so a 404 always gets this fixed message instead of
        // the server's own message.
        if (response.code == 404) {
            throw IllegalStateException("ПРИМЕР.служба в MAX пока недоступна")
        }
        if (response.code !in 200..299 || body == null) {
            throw IllegalStateException(errorOf(response, "Не удалось получить ссылку"))
        }
        val url = body.optString("url", "")
        if (!MaxLoginPkce.isMaxUrl(url)) error("Сервер вернул неверную ссылку")
        // Defaults to 600 seconds when expires_in_seconds is absent.
        return LinkCode(url, body.optInt("expires_in_seconds", 600))
    }

    /** Возвращает статус привязки MAX для текущей авторизованной сессии. */
    fun linkStatus(accessToken: String?, cookie: String?): LinkStatus {
        val response = request(
            "GET",
            "$API_BASE/mobile/max-customer/status",
            body = null,
            bearerToken = accessToken,
            cookie = cookie,
        )
        val body = response.body
        if (response.code !in 200..299 || body == null) {
            throw IllegalStateException(
                "Не удалось проверить связь с MAX. Повторите подключение.",
            )
        }
        // Missing booleans read as false. The linked_at filter drops blank values and the literal
        // text "null", so both an absent field and a JSON null give null.
        return LinkStatus(
            available = body.optBoolean("available"),
            linked = body.optBoolean("linked"),
            linkedAt = body.optString("linked_at")
                .takeIf { it.isNotBlank() && it != "null" },
            botUrl = body.optString("bot_url"),
        )
    }

    /** Отвязывает MAX от текущей авторизованной сессии только через серверную проверку. */
    fun unlink(accessToken: String?, cookie: String?) {
        val response = request(
            "POST",
            "$API_BASE/mobile/max-customer/unlink",
            body = JSONObject(),
            bearerToken = accessToken,
            cookie = cookie,
        )
        // Success needs a 2xx code and a body whose linked field is explicitly false; a missing
        // body or a missing linked field both count as failure.
        if (response.code !in 200..299 || response.body?.optBoolean("linked", true) != false) {
            throw IllegalStateException("Не удалось отвязать MAX. Обновите состояние перед повтором.")
        }
    }

    /** Извлекает короткий пользовательский текст ошибки API. */
    private fun errorOf(response: Response, fallback: String): String {
        // A missing body or message yields "".
        val message = response.body?.optString("message", "").orEmpty()
        // Only a non-blank message shorter than 200 characters is shown; a 250-character message
        // falls back to the caller's text.
        return message.takeIf { it.isNotBlank() && it.length < 200 } ?: fallback
    }

    /** Низкоуровневый JSON-запрос с необязательными Bearer-токеном и cookie. */
    private fun request(
        method: String,
        url: String,
        body: JSONObject?,
        bearerToken: String? = null,
        cookie: String? = null,
    ): Response {
        // URL parsing and openConnection run outside the try below, so their exceptions reach the
        // caller instead of becoming code -1.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            // A 3xx reply is not followed; it is returned with its own status and read through the
            // error branch.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
            // Blank credentials are skipped, so no empty Authorization or Cookie header is sent.
            bearerToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            cookie?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            if (body != null) {
                // Enables the request body that is written to outputStream inside the try.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        }
        return try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8)
                    .use { it.write(body.toString()) }
            }
            // 4xx and 5xx statuses do not throw here; their body is read from errorStream instead.
            val status = connection.responseCode
            val raw = if (status in 200..299) {
                BufferedReader(
                    InputStreamReader(connection.inputStream, StandardCharsets.UTF_8),
                    8 * 1024,
                ).use { it.readText() }
            } else {
                // errorStream can be null when the reply has no body, and that case becomes "".
                connection.errorStream?.let { errorStream ->
                    BufferedReader(
                        InputStreamReader(errorStream, StandardCharsets.UTF_8),
                        8 * 1024,
                    ).use { it.readText() }
                } ?: ""
            }
            // Only failed replies are handed to the update gate, together with their raw text.
            if (status !in 200..299) AppUpdateGate.maybeTrigger(status, raw)
            // Only text starting with '{' is parsed, and a parse failure gives null, so an HTML
            // error page or a JSON array leaves body null.
            val parsed = raw.trim().takeIf { it.startsWith("{") }
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            Response(status, parsed)
        } catch (e: Exception) {
            // Any failure during the write or read collapses to -1, which callers treat as a
            // network failure.
            Response(-1, null)
        } finally {
            // Runs on success and failure alike, so each call releases its connection.
            connection.disconnect()
        }
    }

    /**
     * code is the HTTP status or -1; body is null when the reply is empty or not a JSON object.
     */
    private data class Response(val code: Int, val body: JSONObject?)
}
