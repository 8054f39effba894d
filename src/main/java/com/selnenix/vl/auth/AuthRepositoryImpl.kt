/*
 * The account session against the portal's mobile API (https://portal.example/api/mobile/...):
 * phone confirmation (start, status, confirm, finish), the onboarding steps, password sign-in with
 * a captcha, the profile and its edits, notifications, push tokens, organizations, balance and
 * operator top-ups. The session (Bearer token, the portal's web cookie and the last profile the
 * server returned) is kept in one SharedPreferences file, so every instance made with any context
 * sees the same session; sessionRevision changes whenever a session is stored or cleared. Every call
 * blocks: callers run it off the main thread. Non-2xx answers go to AppUpdateGate first, so a 426
 * from any call asks for the update.
 */
package com.selnenix.vl.auth

import android.content.Context
import com.selnenix.vl.AppUpdateGate
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Every public call goes through request, which reads the token and cookie from prefs at call
 * time, so a session saved or cleared by one instance is used by every later call of any instance.
 * Session writes happen under the companion's lock and bump sessionRevision. The calls that write
 * after a network round trip (profile refresh, web-session exchange, profile edits) remember the
 * revision from before the call and drop their result if it has moved.
 */
class AuthRepositoryImpl(context: Context) : AuthRepository {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Onboarding flow ("mobile_onboarding") instead of the older account-access flow. */
    var useUnifiedAccess = false
    /** After a password sign-in whose profile load fails, keep the session for a later profile sync. */
    var retainLoginSessionUntilProfileSync = false
    /** True only when the last refreshProfileWithRetry of this instance got the profile from the server. */
    @Volatile var lastProfileRefreshSucceeded = false
        /**
         * Written only by refreshProfileWithRetry, which first resets it to false, so a failed or
         * interrupted refresh never leaves a stale true.
         */
        private set
    /**
     * When set, the start purpose becomes "password_" plus this value and takes priority over both
     * flows; for example, "change" is sent as "password_change". Only setPasswordOperation writes
     * it, so it stays until set again.
     */
    private var passwordOperation: String? = null
    /**
     * While a captcha is held, every start request sends its id, and the answer goes along as it
     * is, even when still empty.
     */
    private var recoveryCaptcha: AuthRepository.LoginCaptcha? = null
    private var recoveryCaptchaAnswer = ""
    /** The web cookie of the last onboarding answer, stored only when its session is saved. */
    private var onboardingCookie: String? = null

    /**
     * These JvmName renames keep the property getters from clashing on the JVM with the explicit
     * getAccessToken, getWebSessionCookie and similar overrides below, which would otherwise have
     * the same signature.
     */
    @get:JvmName("accessTokenValue")
    val accessToken: String? get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
    @get:JvmName("webSessionCookieValue")
    val webSessionCookie: String? get() = prefs.getString(KEY_COOKIE, null)?.takeIf { it.isNotBlank() }
    /** The last profile the server returned for the held session; null without a session. */
    @get:JvmName("currentProfileValue")
    val currentProfile: UserProfile?
        get() = prefs.getString(KEY_PROFILE, null)?.takeIf { accessToken != null || webSessionCookie != null }
            ?.let { runCatching { profileFromJson(JSONObject(it)) }.getOrNull() }
    /**
     * Authorized as soon as a parseable profile and any credential are stored, whether or not the
     * server has confirmed that profile for this session.
     */
    @get:JvmName("cachedAuthStateValue")
    val cachedAuthState: AuthState get() = currentProfile?.let { AuthState.Authorized(it) } ?: AuthState.Guest
    /** Authorized only once the server has confirmed the stored profile for this session. */
    @get:JvmName("offlineVerifiedAuthStateValue")
    val offlineVerifiedAuthState: AuthState
        get() = if (prefs.getBoolean(KEY_VERIFIED, false)) cachedAuthState else AuthState.Guest

    /**
     * The var above already compiles to a JVM setter named setUseUnifiedAccess; renaming this
     * function on the JVM avoids the clash while Kotlin callers keep the name.
     */
    @JvmName("changeUseUnifiedAccess")
    fun setUseUnifiedAccess(value: Boolean) { useUnifiedAccess = value }
    fun setPasswordOperation(operation: String) { passwordOperation = operation }
    fun setRecoveryCaptcha(captcha: AuthRepository.LoginCaptcha?) { recoveryCaptcha = captcha }
    fun setRecoveryCaptchaAnswer(answer: String) { recoveryCaptchaAnswer = answer }
    fun getOfflineVerifiedAuthState(): AuthState = offlineVerifiedAuthState

    /**
     * Without a session this returns an empty UserProfile rather than null.
     */
    override fun getCurrentProfile(): UserProfile = currentProfile ?: UserProfile()
    override fun getAccessToken(): String? = accessToken
    override fun getWebSessionCookie(): String? = webSessionCookie
    override fun getCachedAuthState(): AuthState = cachedAuthState

    override fun login(login: String, password: String, captchaId: String?, captchaAnswer: String?): AuthRepository.LoginResult {
        val body = JSONObject().put("login", login).put("password", password)
        if (!captchaId.isNullOrBlank()) body.put("captcha_id", captchaId).put("captcha_answer", captchaAnswer.orEmpty())
        // credentials = null sends neither the held token nor the cookie, so a sign-in never
        // travels with the previous session. The captcha pair is added only with a non-blank id,
        // and a null answer becomes an empty string.
        val response = request("POST", "/auth/login", body, credentials = null)
        val json = response.body
        // A 2xx answer with an unreadable body also counts as failure. The message is the
        // server's, else the network text for code -1, else the wrong-credentials text. Any
        // captcha in the error body is handed back for the next attempt.
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.LoginResult(
                AuthState.Guest,
                errorOf(response, if (response.code == -1) NETWORK_ERROR else "Неверный логин или пароль"),
                json?.optJSONObject("captcha")?.let(::captchaFromJson),
            )
        }
        return establish(json, response.cookie)
    }

    /**
     * A missing refresh token is sent as an empty string, which text() then reads as null, so no
     * refresh token is stored.
     */
    override fun completeExternalLogin(accessToken: String, refreshToken: String?): AuthRepository.LoginResult =
        establish(JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken ?: ""), null)

    /** Stores the session, then loads its profile; without a profile the session stays only if asked to. */
    private fun establish(body: JSONObject, cookie: String?): AuthRepository.LoginResult {
        // saveSession wipes the whole file first, so the previous session's profile and verified
        // flag are gone before the new profile is requested.
        saveSession(body, cookie)
        val state = refreshProfileWithRetry()
        // Both conditions are needed. refreshProfileWithRetry also returns cachedAuthState when it
        // gives up or when the session changed meanwhile, and that state can be Authorized even
        // though this call loaded no profile.
        if (state is AuthState.Authorized && lastProfileRefreshSucceeded) {
            return AuthRepository.LoginResult(state, sessionEstablished = true)
        }
        // With retainLoginSessionUntilProfileSync set, the stored token stays so a later refresh
        // can finish the sign-in. Otherwise the new session is dropped and the caller sees Guest.
        if (!retainLoginSessionUntilProfileSync) clearAuth()
        return AuthRepository.LoginResult(
            AuthState.Guest,
            "Вход выполнен, но профиль не загрузился. Повторите попытку.",
            sessionEstablished = retainLoginSessionUntilProfileSync,
        )
    }

    override fun startAccountAccess(phone: String, preferredMethod: String): AuthRepository.AccessStartResult {
        val body = JSONObject()
            .put("phone", phone)
            .put("purpose", passwordOperation?.let { "password_$it" } ?: if (useUnifiedAccess) "mobile_onboarding" else "account_access")
            .put("verification_method", resolveVerificationMethod(preferredMethod))
        recoveryCaptcha?.let { body.put("captcha_id", it.captchaId).put("captcha_answer", recoveryCaptchaAnswer) }
        // Start requests carry the held session through request's default credentials.
        var response = request("POST", "/auth/access/start", body)
        // An older server that knows no verification_method is asked again without it.
        if (shouldRetryStartWithoutVerificationMethod(response.code, response.body?.optString("message").orEmpty())) {
            // The retry reuses the same body, captcha included, without the method field.
            body.remove("verification_method")
            response = request("POST", "/auth/access/start", body)
        }
        val json = response.body
        // On failure, statusCode turns the network code -1 into 0 and retry_after defaults to 0,
        // so callers can test both as plain numbers.
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.AccessStartResult(
                success = false,
                errorMessage = errorOrNull(response),
                captcha = json?.optJSONObject("captcha")?.let(::captchaFromJson),
                statusCode = response.code.coerceAtLeast(0),
                retryAfterSeconds = json?.optInt("retry_after") ?: 0,
            )
        }
        // The answer's verification_method goes through the same resolveVerificationMethod as the
        // request. Absent numbers read as 0 and absent texts as null.
        return AuthRepository.AccessStartResult(
            success = true,
            verificationSessionId = json.text("verification_session_id"),
            flow = json.text("flow"),
            ttlSeconds = json.optInt("ttl_seconds"),
            verificationMethod = resolveVerificationMethod(json.optString("verification_method")),
            callPhone = json.text("call_phone"),
        )
    }

    override fun checkAccountAccessStatus(verificationSessionId: String): AuthRepository.AccessStatusResult {
        // The session id is URL-encoded into the query.
        val response = request("GET", "/auth/access/status?verification_session_id=" + encode(verificationSessionId))
        val json = response.body
        // Order matters here. No answer (-1) is a network error, and 404 marks an unknown session.
        // Every other failure carries only a message, and only a 2xx with a body is parsed.
        return when {
            response.code == -1 -> AuthRepository.AccessStatusResult(networkError = true)
            response.code == 404 -> AuthRepository.AccessStatusResult(notFound = true, errorMessage = errorOrNull(response))
            response.code !in 200..299 || json == null -> AuthRepository.AccessStatusResult(errorMessage = errorOrNull(response))
            else -> AuthRepository.AccessStatusResult(
                status = json.text("status"),
                verified = json.optBoolean("verified"),
                flow = json.text("flow"),
                nextStep = json.text("next_step"),
                ttlSeconds = json.optInt("ttl_seconds"),
            )
        }
    }

    override fun confirmAccountAccess(verificationSessionId: String, code: String): AuthRepository.AccessConfirmResult {
        val response = request(
            "POST",
            "/auth/access/confirm",
            JSONObject().put("verification_session_id", verificationSessionId).put("code", code),
        )
        val json = response.body
        // Failure is reported as in the start call: -1 becomes 0, and retry_after is 0 when
        // absent.
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.AccessConfirmResult(
                false,
                errorOrNull(response),
                statusCode = response.code.coerceAtLeast(0),
                retryAfterSeconds = json?.optInt("retry_after") ?: 0,
            )
        }
        return AuthRepository.AccessConfirmResult(true, flow = json.text("flow"), nextStep = json.text("next_step"))
    }

    override fun finishAccountAccess(
        verificationSessionId: String,
        password: String,
        passwordConfirm: String,
        lastName: String,
        firstName: String,
        patronymic: String,
    ): AuthRepository.AccessFinishResult {
        val response = request(
            "POST",
            "/auth/access/finish",
            JSONObject()
                .put("verification_session_id", verificationSessionId)
                .put("password", password)
                .put("password_confirm", passwordConfirm)
                .put("last_name", lastName)
                .put("first_name", firstName)
                .put("patronymic", patronymic),
        )
        val json = response.body
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.AccessFinishResult(
                false,
                errorOrNull(response),
                statusCode = response.code.coerceAtLeast(0),
                retryAfterSeconds = json?.optInt("retry_after") ?: 0,
            )
        }
        // The account-access flow signs in here; a password operation leaves the session as it is.
        if (json.text("access_token") != null) saveSession(json, response.cookie)
        // user_id is reported only when positive; 0 or a missing key gives null.
        return AuthRepository.AccessFinishResult(
            true,
            flow = json.text("flow"),
            userId = json.optLong("user_id").takeIf { it > 0L },
            next = json.text("next"),
        )
    }

    /**
     * Throws IllegalStateException with the server's message, the network text or the fallback
     * when the config cannot be read.
     */
    fun onboardingConfig(): JSONObject = expect(request("GET", "/onboarding/config"), "Вход по телефону сейчас недоступен")

    fun onboardingRequest(action: String, body: JSONObject): JSONObject {
        // The action is URL-encoded as one path segment. also runs only after expect has returned,
        // so a failed step throws and keeps the previous cookie.
        val response = request("POST", "/onboarding/" + encode(action), body)
        return expect(response, "Не удалось выполнить шаг. Повторите попытку.").also { onboardingCookie = response.cookie }
    }

    /** Stores the session that the onboarding "finish" answer hands out. */
    fun saveOnboardingSession(body: JSONObject) {
        // Throws IllegalStateException before anything is written when the answer has no non-blank
        // access_token.
        check(!body.text("access_token").isNullOrBlank()) { "Некорректный ответ авторизации" }
        saveSession(body, onboardingCookie)
    }

    /**
     * Same as saveOnboardingSession under another name.
     */
    fun acceptOnboardingSession(body: JSONObject) = saveOnboardingSession(body)

    override fun refreshProfileWithRetry(): AuthState {
        // Reset first, so every return path below leaves false unless the profile was actually
        // stored.
        lastProfileRefreshSucceeded = false
        // Without credentials no request is made at all.
        if (accessToken == null && webSessionCookie == null) return AuthState.Guest
        val revision = sessionRevision
        // Up to three requests, with pauses only between them: 500 ms after the first failure and
        // 1000 ms after the second. That is at most 1.5 s of waiting on top of the request
        // timeouts.
        repeat(3) { attempt ->
            val response = request("GET", "/profile")
            // A session replaced meanwhile keeps what the new session stored.
            if (revision != sessionRevision) return cachedAuthState
            val json = response.body
            when {
                response.code in 200..299 && json != null -> {
                    synchronized(lock) {
                        // Checked again under the lock, because the session may change between the
                        // first check and the write.
                        if (revision != sessionRevision) return cachedAuthState
                        storeProfile(json)
                    }
                    lastProfileRefreshSucceeded = true
                    return cachedAuthState
                }
                // The server no longer knows the session.
                response.code == 401 -> {
                    // A 401 ends the session for all instances and stops the retries at once.
                    clearAuth()
                    return AuthState.Guest
                }
            }
            // Any other failure, including no answer (-1) or a 5xx, is retried.
            if (attempt < 2) Thread.sleep(500L * (attempt + 1))
        }
        // After three failures this returns the cached state, which may still be Authorized from
        // an earlier profile while lastProfileRefreshSucceeded stays false.
        return cachedAuthState
    }

    /** True when a web cookie is held, or when the token could be exchanged for one. */
    override fun ensureWebSessionReady(): Boolean {
        // An existing cookie is accepted without asking the server.
        if (webSessionCookie != null) return true
        if (accessToken == null) return false
        val revision = sessionRevision
        // Only a matching Set-Cookie counts; the answer's status and body are ignored, so a reply
        // without the cookie gives false.
        val cookie = request("POST", "/auth/web-session", JSONObject()).cookie ?: return false
        synchronized(lock) {
            // If the session was replaced during the exchange, the cookie is discarded and the new
            // session is left as it is.
            if (revision != sessionRevision) return false
            // The cookie is added without bumping sessionRevision because it belongs to the same
            // session, so refreshes started earlier stay valid.
            prefs.edit().putString(KEY_COOKIE, cookie).commit()
        }
        return true
    }

    override fun updateContacts(phone: String, email: String): AuthRepository.OperationResult =
        profileChange("/profile/contacts", JSONObject().put("phone", phone).put("email", email))

    override fun updateAddress(region: String, city: String, street: String, house: String, flat: String): AuthRepository.OperationResult =
        profileChange(
            "/profile/address",
            JSONObject().put("region", region).put("city", city).put("street", street).put("house", house).put("flat", flat),
        )

    /**
     * Missing coordinates and a missing address type are sent as JSON null rather than left out.
     */
    override fun updateDeliveryAddress(
        deliveryAddress: String,
        deliveryLat: Double?,
        deliveryLng: Double?,
        apartment: String,
        entrance: String,
        floor: String,
        intercom: String,
        comment: String,
        addressType: String?,
    ): AuthRepository.OperationResult = profileChange(
        "/profile/delivery-address",
        JSONObject()
            .put("delivery_address", deliveryAddress)
            .put("delivery_lat", deliveryLat ?: JSONObject.NULL)
            .put("delivery_lng", deliveryLng ?: JSONObject.NULL)
            .put("delivery_apartment", apartment)
            .put("delivery_entrance", entrance)
            .put("delivery_floor", floor)
            .put("delivery_intercom", intercom)
            .put("delivery_comment", comment)
            .put("delivery_address_type", addressType ?: JSONObject.NULL),
    )

    override fun changePassword(currentPassword: String, newPassword: String): AuthRepository.OperationResult =
        profileChange("/profile/password", JSONObject().put("current_password", currentPassword).put("new_password", newPassword))

    override fun updatePassport(series: String, number: String, issuer: String, issueDate: String, code: String): AuthRepository.OperationResult =
        profileChange(
            "/profile/passport",
            JSONObject().put("series", series).put("number", number).put("issuer", issuer).put("issue_date", issueDate).put("code", code),
        )

    /**
     * The avatar is sent as raw bytes with the given MIME type. The file name travels in the query
     * because there is no JSON body.
     */
    override fun uploadAvatar(fileName: String, bytes: ByteArray, mimeType: String): AuthRepository.OperationResult =
        profileChange("/profile/avatar?file_name=" + encode(fileName), null, bytes, mimeType)

    /**
     * A DELETE with neither JSON nor bytes, so no body and no Content-Type are sent.
     */
    override fun deleteAvatar(): AuthRepository.OperationResult = profileChange("/profile/avatar", null, method = "DELETE")

    override fun createOrganization(draft: AuthRepository.OrganizationDraft): AuthRepository.OperationResult =
        operation(request("POST", "/organizations", organizationJson(draft)))

    /**
     * Updates use POST on the organization's own path, just as creation uses POST on the
     * collection.
     */
    override fun updateOrganization(orgId: Int, draft: AuthRepository.OrganizationDraft): AuthRepository.OperationResult =
        operation(request("POST", "/organizations/$orgId", organizationJson(draft)))

    override fun fetchUserOrganizations(): List<AuthRepository.UserOrganization> =
        expect(request("GET", "/organizations"), "Не удалось загрузить организации").objects("items").map {
            AuthRepository.UserOrganization(
                id = it.optInt("id"),
                name = it.optString("name"),
                inn = it.text("inn"),
                ogrn = it.text("ogrn"),
                address = it.text("address"),
                directorFio = it.text("director_fio"),
                ownerUserId = it.optInt("owner_user_id"),
                tokens = it.optInt("tokens"),
            )
        }

    override fun fetchNotifications(limit: Int, offset: Int, unreadOnly: Boolean): AuthRepository.NotificationsPage {
        // unread_only is sent as 1 or 0, and a failure throws. limit and offset fall back to the
        // requested values when the server does not echo them.
        val json = expect(
            request("GET", "/notifications?limit=$limit&offset=$offset&unread_only=${if (unreadOnly) 1 else 0}"),
            "Не удалось загрузить уведомления",
        )
        return AuthRepository.NotificationsPage(
            items = json.objects("items").map {
                AuthRepository.NotificationItem(
                    id = it.optInt("id"),
                    kind = it.optString("kind"),
                    title = it.optString("title"),
                    message = it.optString("message"),
                    link = it.text("link"),
                    isRead = it.optBoolean("is_read"),
                    createdAt = it.optString("created_at"),
                    readAt = it.text("read_at"),
                )
            },
            total = json.optInt("total"),
            unreadCount = json.optInt("unread_count"),
            limit = json.optInt("limit", limit),
            offset = json.optInt("offset", offset),
        )
    }

    override fun markAllNotificationsRead(): AuthRepository.OperationResult =
        operation(request("POST", "/notifications/read-all", JSONObject()))

    override fun registerPushToken(token: String, deviceId: String): AuthRepository.OperationResult =
        operation(request("POST", "/push-tokens/register", pushJson(token, deviceId)))

    override fun unregisterPushToken(token: String, deviceId: String): AuthRepository.OperationResult =
        operation(request("POST", "/push-tokens/unregister", pushJson(token, deviceId)))

    /**
     * Binds the current credentials, so the returned call still speaks for this session after
     * clearAuth; null without a session.
     */
    fun capturePushUnregister(): ((String?, String) -> AuthRepository.OperationResult)? {
        val credentials = accessToken to webSessionCookie
        if (credentials.first == null && credentials.second == null) return null
        return { token, deviceId ->
            operation(request("POST", "/push-tokens/unregister", pushJson(token.orEmpty(), deviceId), credentials = credentials))
        }
    }

    /**
     * Any failure, network or server, gives an empty list instead of an exception.
     */
    override fun fetchRecentTokenOperations(limit: Int): List<AuthRepository.TokenOperationPreview> =
        runCatching { fetchTokenOpsPage(limit = limit).items }.getOrDefault(emptyList())

    override fun fetchTokenOpsPage(from: String?, to: String?, limit: Int, offset: Int): AuthRepository.TokenOpsPage {
        // from and to are added, URL-encoded, only when given; limit and offset are always sent.
        val query = "limit=$limit&offset=$offset" +
            (from?.let { "&from=" + encode(it) } ?: "") + (to?.let { "&to=" + encode(it) } ?: "")
        val json = expect(request("GET", "/tokens/operations?$query"), "Не удалось загрузить операции")
        return AuthRepository.TokenOpsPage(
            json.objects("items").map {
                AuthRepository.TokenOperationPreview(it.optString("kind"), it.optString("description"), it.optInt("delta"), it.optString("created_at"))
            },
            json.optInt("total"),
        )
    }

    override fun createTopup(amountRub: Int): AuthRepository.TopupResult {
        val response = request("POST", "/topups", JSONObject().put("amount_rub", amountRub))
        val json = response.body
        if (response.code !in 200..299 || json == null) {
            // A failed top-up carries the server's message, else the network text, even for a
            // server error that has no message.
            return AuthRepository.TopupResult(false, errorMessage = errorOf(response, NETWORK_ERROR))
        }
        return AuthRepository.TopupResult(
            true,
            paymentId = json.optInt("payment_id"),
            paymentUrl = json.text("payment_url"),
            crystalsAmount = json.optInt("crystals_amount"),
            status = json.text("status"),
        )
    }

    /**
     * The status is taken from whatever JSON body comes back, with "unknown" when there is no body
     * or it lacks a status.
     */
    override fun fetchTopupStatus(paymentId: Int): String =
        request("GET", "/topups/$paymentId").body?.text("status") ?: "unknown"

    override fun fetchTopupAcquiringConfig(): AuthRepository.TopupAcquiringConfig {
        // Without a readable body every flag reads false and the provider code null, so a failed
        // load looks the same as disabled top-ups.
        val json = request("GET", "/topups/config").body ?: JSONObject()
        return AuthRepository.TopupAcquiringConfig(
            json.optBoolean("enabled"),
            json.optBoolean("admin_enabled"),
            json.text("provider_code"),
            json.optBoolean("provider_configured"),
        )
    }

    override fun createOperatorTopup(
        amountRub: Int,
        expectedRequisiteId: Int?,
        expectedRequisiteFingerprint: String?,
    ): AuthRepository.OperatorTopupResult {
        val body = JSONObject().put("amount_rub", amountRub)
        // The expected requisite is sent only when known. On failure, requisitesChanged is true
        // only when the server says so.
        expectedRequisiteId?.let { body.put("expected_requisite_id", it) }
        expectedRequisiteFingerprint?.let { body.put("expected_requisite_fingerprint", it) }
        val response = request("POST", "/operator-topups", body)
        val json = response.body
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.OperatorTopupResult(
                false,
                errorMessage = errorOf(response, NETWORK_ERROR),
                requisitesChanged = json?.optBoolean("requisites_changed") == true,
            )
        }
        return AuthRepository.OperatorTopupResult(
            true,
            requestId = json.optInt("id"),
            crystalsAmount = json.optInt("crystals_amount"),
            operatorPhone = json.text("operator_phone"),
            operatorBank = json.text("operator_bank"),
            operatorInstructions = json.text("operator_instructions"),
            operatorRecipientName = json.text("operator_recipient_name"),
            operatorRequisiteTitle = json.text("operator_requisite_title"),
        )
    }

    override fun fetchOperatorTopups(status: String?, limit: Int, offset: Int): AuthRepository.OperatorTopupsPage {
        val response = request("GET", "/operator-topups?limit=$limit&offset=$offset" + (status?.let { "&status=" + encode(it) } ?: ""))
        val json = response.body
        if (response.code !in 200..299 || json == null) {
            return AuthRepository.OperatorTopupsPage(emptyList(), 0, errorOf(response, NETWORK_ERROR))
        }
        return AuthRepository.OperatorTopupsPage(json.objects("items").map(::operatorTopupFromJson), json.optInt("total"))
    }

    override fun fetchOperatorTopup(requestId: Int): AuthRepository.OperatorTopup =
        operatorTopupFromJson(expect(request("GET", "/operator-topups/$requestId"), "Заявка не найдена"))

    override fun fetchOperatorTopupConfig(): AuthRepository.OperatorTopupConfig {
        // A requisite_id of 0 or less, or a missing one, becomes null.
        val json = request("GET", "/operator-topups/config").body ?: JSONObject()
        return AuthRepository.OperatorTopupConfig(
            json.optBoolean("enabled"),
            json.optInt("requisite_id").takeIf { it > 0 },
            json.text("requisite_fingerprint"),
        )
    }

    /**
     * Any failure or a missing flag means no access.
     */
    override fun fetchOperatorTopupModerationAccess(): Boolean =
        request("GET", "/admin/operator-topups/access").body?.optBoolean("allowed") == true

    override fun cancelOperatorTopup(requestId: Int): AuthRepository.OperationResult =
        operation(request("POST", "/operator-topups/$requestId/cancel", JSONObject()))

    override fun claimOperatorTopup(requestId: Int): AuthRepository.OperationResult =
        operation(request("POST", "/operator-topups/$requestId/claim", JSONObject()))

    override fun fetchAdminOperatorTopups(status: String?, limit: Int, offset: Int): AuthRepository.AdminOperatorTopupsPage {
        val response = request("GET", "/admin/operator-topups?limit=$limit&offset=$offset" + (status?.let { "&status=" + encode(it) } ?: ""))
        val json = response.body
        if (response.code !in 200..299 || json == null) {
            // A failed page comes back empty, with the HTTP code (-1 reported as 0) and the
            // message passed on.
            return AuthRepository.AdminOperatorTopupsPage(emptyList(), 0, 0, response.code.coerceAtLeast(0), errorOf(response, NETWORK_ERROR))
        }
        return AuthRepository.AdminOperatorTopupsPage(
            json.objects("items").map(::adminTopupFromJson),
            json.optInt("total"),
            json.optInt("pending_count"),
            response.code,
        )
    }

    override fun fetchAdminOperatorTopup(requestId: Int): AuthRepository.AdminOperatorTopupDetail {
        val json = expect(request("GET", "/admin/operator-topups/$requestId"), "Заявка не найдена")
        // The detail may arrive wrapped in "item" or as the top-level object.
        return AuthRepository.AdminOperatorTopupDetail(adminTopupFromJson(json.optJSONObject("item") ?: json))
    }

    override fun takeAdminOperatorTopup(requestId: Int): AuthRepository.OperationResult =
        operation(request("POST", "/admin/operator-topups/$requestId/take", JSONObject()))

    /**
     * A null comment, reason or attempt number is sent as JSON null.
     */
    override fun confirmAdminOperatorTopup(requestId: Int, comment: String?): AuthRepository.OperationResult =
        operation(request("POST", "/admin/operator-topups/$requestId/confirm", JSONObject().put("comment", comment ?: JSONObject.NULL)))

    override fun rejectAdminOperatorTopup(requestId: Int, reason: String?): AuthRepository.OperationResult =
        operation(request("POST", "/admin/operator-topups/$requestId/reject", JSONObject().put("reason", reason ?: JSONObject.NULL)))

    override fun ackAdminOperatorTopup(requestId: Int, attemptNo: Int?): AuthRepository.OperationResult =
        operation(request("POST", "/admin/operator-topups/$requestId/ack", JSONObject().put("attempt_no", attemptNo ?: JSONObject.NULL)))

    /**
     * Clears the whole file, refresh token and verified flag included, and bumps sessionRevision
     * so refreshes and edits still in flight discard their results.
     */
    override fun clearAuth() {
        synchronized(lock) {
            prefs.edit().clear().commit()
            sessionRevision++
        }
    }

    /**
     * clear() runs first in the same edit, so the previous session's profile and verified flag go
     * with it, and a null token, refresh token or cookie leaves its key unset. commit finishes
     * writing before the revision changes, so code that sees the new revision also reads the new
     * session.
     */
    private fun saveSession(body: JSONObject, cookie: String?) {
        synchronized(lock) {
            prefs.edit().clear()
                .putString(KEY_TOKEN, body.text("access_token"))
                .putString(KEY_REFRESH, body.text("refresh_token"))
                .putString(KEY_COOKIE, cookie)
                .commit()
            sessionRevision++
        }
    }

    /**
     * Marks the profile as verified while storing it; callers already hold the lock and have
     * checked the revision.
     */
    private fun storeProfile(json: JSONObject) {
        synchronized(lock) {
            prefs.edit().putString(KEY_PROFILE, json.toString()).putBoolean(KEY_VERIFIED, true).commit()
        }
    }

    /** A profile edit: the server answers with the whole profile, which becomes the cached one. */
    private fun profileChange(
        path: String,
        json: JSONObject?,
        bytes: ByteArray? = null,
        contentType: String = JSON_TYPE,
        method: String = "POST",
    ): AuthRepository.OperationResult {
        // The revision is taken before the request, so an edit answered after a sign-out or a new
        // sign-in does not overwrite that session's profile.
        val revision = sessionRevision
        val response = request(method, path, json, bytes, contentType)
        val profile = response.body?.optJSONObject("profile")
        if (response.code in 200..299 && profile != null) synchronized(lock) {
            if (revision == sessionRevision) storeProfile(profile)
        }
        // The result depends only on the HTTP code, so a 2xx without a profile still counts as
        // success.
        return operation(response)
    }

    /**
     * Any 2xx is success whatever the body; failures carry the server message or the network text.
     */
    private fun operation(response: Response): AuthRepository.OperationResult =
        if (response.code in 200..299) AuthRepository.OperationResult(true)
        else AuthRepository.OperationResult(false, errorOf(response, NETWORK_ERROR))

    /**
     * Returns the body only for a 2xx. Otherwise it throws IllegalStateException with the server's
     * message, the network text for -1, or the given fallback.
     */
    private fun expect(response: Response, fallback: String): JSONObject =
        response.body?.takeIf { response.code in 200..299 }
            ?: throw IllegalStateException(errorOf(response, if (response.code == -1) NETWORK_ERROR else fallback))

    private fun errorOf(response: Response, fallback: String): String = errorOrNull(response) ?: fallback

    /**
     * optString turns a JSON null into the text "null", so {"message": null} is filtered out here.
     * Messages of 300 characters or more are dropped as well, leaving the caller's fallback.
     */
    private fun errorOrNull(response: Response): String? =
        response.body?.optString("message")?.takeIf { it.isNotBlank() && it != "null" && it.length < 300 }

    /**
     * code -1 means no answer, body is the parsed object or null, and cookie is only the session
     * cookie as name=value.
     */
    private class Response(val code: Int, val body: JSONObject?, val cookie: String?)

    /** One blocking call; any failure after the connection is opened is code -1 with no body. */
    private fun request(
        method: String,
        path: String,
        json: JSONObject? = null,
        bytes: ByteArray? = null,
        contentType: String = JSON_TYPE,
        credentials: Pair<String?, String?>? = accessToken to webSessionCookie,
    ): Response {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.75")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10575")
            // Either header, both or neither go out: the token as a Bearer value and the cookie as
            // it was received. Both are read from prefs when the call starts unless the caller
            // passes its own pair.
            credentials?.first?.let { setRequestProperty("Authorization", "Bearer $it") }
            credentials?.second?.let { setRequestProperty("Cookie", it) }
        }
        /**
         * JSON takes precedence over bytes when both are given; with neither, no body is written
         * and doOutput stays off.
         */
        val payload = json?.toString()?.toByteArray(Charsets.UTF_8) ?: bytes
        return try {
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", if (json != null) JSON_TYPE else contentType)
                connection.outputStream.use { it.write(payload) }
            }
            val code = connection.responseCode
            // Error answers are read from errorStream, which can be null; a missing stream gives
            // empty text.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) AppUpdateGate.maybeTrigger(code, raw)
            // Only the session cookie is kept, stripped of its attributes: "SESSION_COOKIE=abc;
            // Path=/" gives "SESSION_COOKIE=abc", while an empty "SESSION_COOKIE=" is ignored. The
            // first match wins.
            val cookie = connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                .map { it.substringBefore(';').trim() }
                .firstOrNull { it.startsWith("$SESSION_COOKIE=") && it.length > SESSION_COOKIE.length + 1 }
            // Only a JSON object is parsed; an array, HTML or broken text gives a null body, while
            // the code and cookie are kept.
            val body = raw.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
            Response(code, body, cookie)
        } catch (e: Exception) {
            // Timeouts and I/O errors all collapse to code -1, which callers treat as no
            // connection.
            Response(-1, null, null)
        } finally {
            // The connection is closed whether the call succeeded or failed.
            connection.disconnect()
        }
    }

    companion object {
        private const val BASE_URL = "https://portal.example/api/mobile"
        private const val SESSION_COOKIE = "portal_session"
        private const val JSON_TYPE = "application/json; charset=UTF-8"
        private const val TIMEOUT_MS = 15_000
        private const val NETWORK_ERROR = "Нет связи с сервером. Проверьте подключение и повторите попытку."
        private const val PREFS_NAME = "auth_session"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_COOKIE = "web_session_cookie"
        private const val KEY_PROFILE = "profile_json"
        private const val KEY_VERIFIED = "profile_verified"
        /**
         * The lock lives in the companion, so all instances, which share one prefs file, also
         * share one lock.
         */
        private val lock = Any()

        /** Changes each time a session is stored or cleared, in this process. */
        @Volatile
        var sessionRevision: Long = 0L
            private set

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

        /** A missing key, a JSON null or a blank value gives null. */
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

        /**
         * A missing array gives an empty list, and entries that are not objects are skipped.
         */
        private fun JSONObject.objects(key: String): List<JSONObject> =
            optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

        /**
         * A JSON null, a missing key or a value that does not parse as a number gives null instead
         * of NaN.
         */
        private fun JSONObject.double(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

        /**
         * Missing captcha fields read as empty text or 0.
         */
        private fun captchaFromJson(json: JSONObject) = AuthRepository.LoginCaptcha(
            captchaId = json.optString("id"),
            prompt = json.optString("prompt"),
            message = json.text("message"),
            expiresInSec = json.optInt("expires_in"),
        )

        private fun organizationJson(draft: AuthRepository.OrganizationDraft) = JSONObject()
            .put("name", draft.name)
            .put("inn", draft.inn)
            .put("ogrn", draft.ogrn)
            .put("address", draft.address)
            .put("director_fio", draft.directorFio)

        /**
         * The platform field is always "android".
         */
        private fun pushJson(token: String, deviceId: String) =
            JSONObject().put("token", token).put("device_id", deviceId).put("platform", "android")

        private fun operatorTopupFromJson(json: JSONObject) = AuthRepository.OperatorTopup(
            id = json.optInt("id"),
            amountRub = json.optInt("amount_rub"),
            crystalsAmount = json.optInt("crystals_amount"),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            operatorPhone = json.text("operator_phone"),
            operatorBank = json.text("operator_bank"),
            operatorInstructions = json.text("operator_instructions"),
            operatorRecipientName = json.text("operator_recipient_name"),
            operatorRequisiteTitle = json.text("operator_requisite_title"),
            claimedAt = json.text("claimed_at"),
            failureReason = json.text("failure_reason"),
            createdAt = json.optString("created_at"),
        )

        private fun adminTopupFromJson(json: JSONObject) = AuthRepository.AdminOperatorTopup(
            id = json.optInt("id"),
            userId = json.optInt("user_id"),
            userName = json.optString("user_name"),
            userPhone = json.text("user_phone"),
            amountRub = json.optInt("amount_rub"),
            crystalsAmount = json.optInt("crystals_amount"),
            operatorBank = json.text("operator_bank"),
            operatorPhone = json.text("operator_phone"),
            operatorRecipientName = json.text("operator_recipient_name"),
            operatorRequisiteTitle = json.text("operator_requisite_title"),
            claimedAt = json.text("claimed_at"),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            failureReason = json.text("failure_reason"),
            createdAt = json.optString("created_at"),
        )

        /**
         * The nullable flags stay null when the key is missing or null, so an unknown state can be
         * told apart from false. Absent texts mostly become empty strings. The address type falls
         * back to "apartment", the zone status to "unconfirmed", and ids of 0 or less to null.
         */
        private fun profileFromJson(json: JSONObject) = UserProfile(
            id = json.optLong("id").takeIf { it > 0L },
            firstName = json.text("first_name").orEmpty(),
            lastName = json.text("last_name").orEmpty(),
            patronymic = json.text("patronymic").orEmpty(),
            driverVerified = if (json.isNull("driver_verified")) null else json.optBoolean("driver_verified"),
            passengerVerified = if (json.isNull("passenger_verified")) null else json.optBoolean("passenger_verified"),
            carBrand = json.text("car_brand"),
            carModel = json.text("car_model"),
            carPlate = json.text("car_plate"),
            phone = json.text("phone").orEmpty(),
            phoneVerified = json.optBoolean("phone_verified"),
            hasPassword = if (json.isNull("has_password")) null else json.optBoolean("has_password"),
            email = json.text("email").orEmpty(),
            passportSeries = json.text("passport_series").orEmpty(),
            passportNumber = json.text("passport_number").orEmpty(),
            passportIssuer = json.text("passport_issuer").orEmpty(),
            passportIssueDate = json.text("passport_issue_date").orEmpty(),
            passportCode = json.text("passport_code").orEmpty(),
            region = json.text("region").orEmpty(),
            city = json.text("city").orEmpty(),
            street = json.text("street").orEmpty(),
            house = json.text("house").orEmpty(),
            flat = json.text("flat").orEmpty(),
            deliveryAddress = json.text("delivery_address").orEmpty(),
            deliveryAddressFormatted = json.text("delivery_address_formatted").orEmpty(),
            deliveryAddressType = json.text("delivery_address_type") ?: "apartment",
            deliveryApartment = json.text("delivery_apartment").orEmpty(),
            deliveryEntrance = json.text("delivery_entrance").orEmpty(),
            deliveryFloor = json.text("delivery_floor").orEmpty(),
            deliveryIntercom = json.text("delivery_intercom").orEmpty(),
            deliveryComment = json.text("delivery_comment").orEmpty(),
            deliveryLat = json.double("delivery_lat"),
            deliveryLng = json.double("delivery_lng"),
            deliveryZoneId = json.optInt("delivery_zone_id").takeIf { it > 0 },
            deliveryZoneTitle = json.text("delivery_zone_title"),
            deliveryZoneStatus = json.text("delivery_zone_status") ?: "unconfirmed",
            deliveryZoneSource = json.text("delivery_zone_source"),
            serviceCityId = json.optInt("service_city_id"),
            serviceCityName = json.text("service_city_name").orEmpty(),
            serviceCitySlug = json.text("service_city_slug").orEmpty(),
            serviceCityTimezone = json.text("service_city_timezone").orEmpty(),
            allowOrganizations = json.optBoolean("allow_organizations"),
            allowKppRequest = json.optBoolean("allow_kpp_request"),
            allowPartnerAdmin = json.optBoolean("allow_partner_admin"),
            avatarUrl = json.text("avatar_url"),
            tokens = json.optInt("tokens"),
            recentTokenOperations = json.optJSONArray("recent_token_operations")
                ?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty(),
        )
    }
}
