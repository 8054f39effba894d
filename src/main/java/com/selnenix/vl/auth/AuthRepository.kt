/*
 * Declares the account API: two top-level helpers for the verification-method fallback, and the
 * AuthRepository interface covering login with captcha, phone-based account access, profile edits,
 * notifications, avatar, push tokens, top-ups and admin moderation of operator top-ups. Every
 * method is a plain non-suspending call that returns a data class. Each result carries a success
 * flag or AuthState, an optional errorMessage and, on several calls, statusCode and
 * retryAfterSeconds. The verificationSessionId in AccessStartResult is the key that the status,
 * confirm and finish calls take.
 */
package com.selnenix.vl.auth

import java.io.UnsupportedEncodingException
import org.json.JSONException

/**
 * True only for HTTP 400 whose message mentions verification_method in any letter case: (400,
 * "Unknown VERIFICATION_METHOD") gives true, while (422, same text) or (400, "bad phone") give
 * false.
 */
fun shouldRetryStartWithoutVerificationMethod(httpCode: Int, errorMessage: String): Boolean =
    httpCode == 400 && errorMessage.contains("verification_method", ignoreCase = true)

/**
 * Trims surrounding whitespace and falls back to voicepassword when nothing is left, so "
 * mango_inbound " becomes "mango_inbound", and "" or " " become "voicepassword". Any other value
 * passes through unchecked.
 */
fun resolveVerificationMethod(rawMethod: String): String =
    rawMethod.trim().ifBlank { VERIFICATION_VOICEPASSWORD }

/**
 * AccessStartResult and startAccountAccess spell their defaults as string literals, so editing
 * these constants does not change those defaults.
 */
const val VERIFICATION_VOICEPASSWORD = "voicepassword"
const val VERIFICATION_MANGO_INBOUND = "mango_inbound"

interface AuthRepository {
    /**
     * Captcha challenge; its captchaId is what login accepts back as captchaId together with
     * captchaAnswer. expiresInSec is 0 when no lifetime was set.
     */
    data class LoginCaptcha(
        val captchaId: String,
        val prompt: String,
        val message: String? = null,
        val expiresInSec: Int = 0,
    )

    /**
     * Outcome of login or completeExternalLogin. Success is derived from state alone, so
     * sessionEstablished or a null errorMessage do not make a result successful by themselves.
     */
    data class LoginResult(
        val state: AuthState,
        val errorMessage: String? = null,
        val captcha: LoginCaptcha? = null,
        val sessionEstablished: Boolean = false,
    ) {
        val isSuccess: Boolean get() = state is AuthState.Authorized
        /**
         * Depends only on captcha being non-null, independent of state, so a Guest result can
         * carry both an error message and a captcha.
         */
        val isCaptchaRequired: Boolean get() = captcha != null
    }

    /**
     * Zero in ttlSeconds, statusCode and retryAfterSeconds is the default when no value was set.
     * verificationMethod defaults to voicepassword, while startAccountAccess asks for
     * mango_inbound by default.
     */
    data class AccessStartResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val verificationSessionId: String? = null,
        val flow: String? = null,
        val ttlSeconds: Int = 0,
        val verificationMethod: String = "voicepassword",
        val callPhone: String? = null,
        val captcha: LoginCaptcha? = null,
        val statusCode: Int = 0,
        val retryAfterSeconds: Int = 0,
    )

    /**
     * Has no success flag: verified and status carry the outcome, and networkError and notFound
     * mark a failed request or an unknown session separately.
     */
    data class AccessStatusResult(
        val status: String? = null,
        val verified: Boolean = false,
        val flow: String? = null,
        val nextStep: String? = null,
        val ttlSeconds: Int = 0,
        val networkError: Boolean = false,
        val notFound: Boolean = false,
        val errorMessage: String? = null,
    )

    /**
     * userId is a nullable Long here, whereas UserOrganization and the admin records use Int ids.
     */
    data class AccessFinishResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val flow: String? = null,
        val userId: Long? = null,
        val next: String? = null,
        val statusCode: Int = 0,
        val retryAfterSeconds: Int = 0,
    )

    /**
     * Same shape as the finish result except that it has nextStep and no userId.
     */
    data class AccessConfirmResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val flow: String? = null,
        val nextStep: String? = null,
        val statusCode: Int = 0,
        val retryAfterSeconds: Int = 0,
    )

    data class OperationResult(
        val success: Boolean,
        val errorMessage: String? = null,
    )

    /**
     * paymentId is 0 when none was set; fetchTopupStatus takes this id as its argument.
     */
    data class TopupResult(
        val success: Boolean,
        val paymentId: Int = 0,
        val paymentUrl: String? = null,
        val crystalsAmount: Int = 0,
        val status: String? = null,
        val errorMessage: String? = null,
    )

    /**
     * enabled and adminEnabled are separate flags, and providerConfigured is reported
     * independently of providerCode, which may be null.
     */
    data class TopupAcquiringConfig(
        val enabled: Boolean,
        val adminEnabled: Boolean,
        val providerCode: String?,
        val providerConfigured: Boolean,
    )

    /**
     * Input for createOrganization and updateOrganization. Only name is required and the other
     * fields default to empty strings, whereas UserOrganization reports absent values as null.
     */
    data class OrganizationDraft(
        val name: String,
        val inn: String = "",
        val ogrn: String = "",
        val address: String = "",
        val directorFio: String = "",
    )

    data class UserOrganization(
        val id: Int,
        val name: String,
        val inn: String? = null,
        val ogrn: String? = null,
        val address: String? = null,
        val directorFio: String? = null,
        val ownerUserId: Int = 0,
        val tokens: Int = 0,
    )

    data class TokenOperationPreview(
        val kind: String,
        val description: String,
        val delta: Int,
        val createdAt: String,
    )

    /**
     * total is a separate count, so items can hold fewer entries than total when fetchTokenOpsPage
     * pages by limit and offset.
     */
    data class TokenOpsPage(
        val items: List<TokenOperationPreview>,
        val total: Int,
    )

    data class NotificationItem(
        val id: Int,
        val kind: String,
        val title: String,
        val message: String,
        val link: String?,
        val isRead: Boolean,
        val createdAt: String,
        val readAt: String?,
    )

    data class NotificationsPage(
        val items: List<NotificationItem>,
        val total: Int,
        val unreadCount: Int,
        val limit: Int,
        val offset: Int,
    )

    /**
     * requisitesChanged sits beside the expected requisite id and fingerprint that
     * createOperatorTopup accepts. OperatorTopupConfig supplies values of those same types in
     * requisiteId and requisiteFingerprint.
     */
    data class OperatorTopupResult(
        val success: Boolean,
        val requestId: Int = 0,
        val crystalsAmount: Int = 0,
        val operatorPhone: String? = null,
        val operatorBank: String? = null,
        val operatorInstructions: String? = null,
        val operatorRecipientName: String? = null,
        val operatorRequisiteTitle: String? = null,
        val errorMessage: String? = null,
        val requisitesChanged: Boolean = false,
    )

    data class OperatorTopupConfig(
        val enabled: Boolean,
        val requisiteId: Int? = null,
        val requisiteFingerprint: String? = null,
    )

    data class OperatorTopup(
        val id: Int,
        val amountRub: Int,
        val crystalsAmount: Int,
        val status: String,
        val statusLabel: String,
        val operatorPhone: String?,
        val operatorBank: String?,
        val operatorInstructions: String?,
        val operatorRecipientName: String? = null,
        val operatorRequisiteTitle: String? = null,
        val claimedAt: String?,
        val failureReason: String?,
        val createdAt: String,
    )

    data class OperatorTopupsPage(
        val items: List<OperatorTopup>,
        val total: Int,
        val errorMessage: String? = null,
    )

    data class AdminOperatorTopup(
        val id: Int,
        val userId: Int,
        val userName: String,
        val userPhone: String?,
        val amountRub: Int,
        val crystalsAmount: Int,
        val operatorBank: String?,
        val operatorPhone: String? = null,
        val operatorRecipientName: String? = null,
        val operatorRequisiteTitle: String? = null,
        val claimedAt: String?,
        val status: String,
        val statusLabel: String,
        val failureReason: String?,
        val createdAt: String,
    )

    /**
     * Wraps a single AdminOperatorTopup and adds no fields.
     */
    data class AdminOperatorTopupDetail(
        val item: AdminOperatorTopup,
    )

    /**
     * pendingCount is reported apart from total, and statusCode is 0 unless set.
     */
    data class AdminOperatorTopupsPage(
        val items: List<AdminOperatorTopup>,
        val total: Int,
        val pendingCount: Int,
        val statusCode: Int = 0,
        val errorMessage: String? = null,
    )

    fun getCurrentProfile(): UserProfile
    fun fetchRecentTokenOperations(limit: Int = 3): List<TokenOperationPreview>
    @Throws(UnsupportedEncodingException::class)
    fun fetchTokenOpsPage(from: String? = null, to: String? = null, limit: Int = 50, offset: Int = 0): TokenOpsPage

    /**
     * Both captcha arguments default to null for a first attempt. After a result with
     * isCaptchaRequired, they carry LoginCaptcha.captchaId and the user's answer.
     */
    fun login(login: String, password: String, captchaId: String? = null, captchaAnswer: String? = null): LoginResult
    fun startAccountAccess(phone: String, preferredMethod: String = "mango_inbound"): AccessStartResult
    fun checkAccountAccessStatus(verificationSessionId: String): AccessStatusResult
    fun finishAccountAccess(
        verificationSessionId: String,
        password: String,
        passwordConfirm: String,
        lastName: String = "",
        firstName: String = "",
        patronymic: String = "",
    ): AccessFinishResult

    fun confirmAccountAccess(verificationSessionId: String, code: String): AccessConfirmResult
    fun refreshProfileWithRetry(): AuthState
    fun ensureWebSessionReady(): Boolean

    /**
     * A null from getCachedAuthState is not Authorized, so LogoutNavigation treats it like Guest
     * when deciding whether to redirect.
     */
    fun getAccessToken(): String?
    fun getWebSessionCookie(): String?
    fun getCachedAuthState(): AuthState?

    fun updateContacts(phone: String, email: String): OperationResult
    fun updateAddress(region: String, city: String, street: String, house: String, flat: String): OperationResult
    /**
     * Coordinates and addressType are nullable, and the apartment, entrance, floor, intercom and
     * comment fields default to empty strings.
     */
    fun updateDeliveryAddress(
        deliveryAddress: String,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        apartment: String = "",
        entrance: String = "",
        floor: String = "",
        intercom: String = "",
        comment: String = "",
        addressType: String? = null,
    ): OperationResult
    fun changePassword(currentPassword: String, newPassword: String): OperationResult
    fun updatePassport(series: String, number: String, issuer: String, issueDate: String, code: String): OperationResult
    fun createOrganization(draft: OrganizationDraft): OperationResult
    fun updateOrganization(orgId: Int, draft: OrganizationDraft): OperationResult

    fun fetchNotifications(limit: Int = 20, offset: Int = 0, unreadOnly: Boolean = false): NotificationsPage
    fun markAllNotificationsRead(): OperationResult

    fun uploadAvatar(fileName: String, bytes: ByteArray, mimeType: String): OperationResult
    fun deleteAvatar(): OperationResult
    @Throws(JSONException::class)
    fun registerPushToken(token: String, deviceId: String): OperationResult
    fun unregisterPushToken(token: String, deviceId: String): OperationResult

    @Throws(JSONException::class)
    fun createTopup(amountRub: Int): TopupResult
    fun fetchTopupStatus(paymentId: Int): String

    fun fetchTopupAcquiringConfig(): TopupAcquiringConfig
    @Throws(JSONException::class)
    fun createOperatorTopup(amountRub: Int, expectedRequisiteId: Int? = null, expectedRequisiteFingerprint: String? = null): OperatorTopupResult
    @Throws(UnsupportedEncodingException::class)
    fun fetchOperatorTopups(status: String? = null, limit: Int = 50, offset: Int = 0): OperatorTopupsPage
    fun fetchOperatorTopup(requestId: Int): OperatorTopup
    fun fetchOperatorTopupConfig(): OperatorTopupConfig
    fun fetchOperatorTopupModerationAccess(): Boolean
    fun cancelOperatorTopup(requestId: Int): OperationResult
    fun claimOperatorTopup(requestId: Int): OperationResult

    @Throws(UnsupportedEncodingException::class)
    fun fetchAdminOperatorTopups(status: String? = null, limit: Int = 50, offset: Int = 0): AdminOperatorTopupsPage
    fun fetchAdminOperatorTopup(requestId: Int): AdminOperatorTopupDetail
    fun takeAdminOperatorTopup(requestId: Int): OperationResult
    @Throws(JSONException::class)
    fun confirmAdminOperatorTopup(requestId: Int, comment: String? = null): OperationResult
    @Throws(JSONException::class)
    fun rejectAdminOperatorTopup(requestId: Int, reason: String? = null): OperationResult
    @Throws(JSONException::class)
    fun ackAdminOperatorTopup(requestId: Int, attemptNo: Int? = null): OperationResult
    fun fetchUserOrganizations(): List<UserOrganization>

    /**
     * The default body makes no request and returns a Guest result with a fixed Russian message
     * saying this sign-in is unavailable; only an implementation that overrides it supports
     * external login.
     */
    fun completeExternalLogin(accessToken: String, refreshToken: String?): LoginResult =
        LoginResult(AuthState.Guest, "Вход через MAX недоступен")
    fun clearAuth()
}
