/*
 * Adapts one AuthRepositoryImpl to OnboardingGateway by forwarding config, access start, status,
 * confirmation, generic actions and password login. The repository is built once with two flags
 * set, so every call shares its state. storeSession checks a reply before saving it. profileReady
 * then reports whether a profile refresh ended Authorized and succeeded.
 */
package com.selnenix.vl.onboarding

import android.content.Context

import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

import org.json.JSONObject

internal class ServerOnboardingGateway(
    context: Context,
) : OnboardingGateway {
    private val repository = AuthRepositoryImpl(context).also {
        it.useUnifiedAccess = true
        it.retainLoginSessionUntilProfileSync = true
    }

    override fun config(): JSONObject = repository.onboardingConfig()

    override fun start(phone: String): AuthRepository.AccessStartResult =
        repository.startAccountAccess(phone, "mango_inbound")

    override fun status(session: String): AuthRepository.AccessStatusResult =
        repository.checkAccountAccessStatus(session)

    override fun confirm(session: String, code: String): AuthRepository.AccessConfirmResult =
        repository.confirmAccountAccess(session, code)

    override fun request(action: String, body: JSONObject): JSONObject =
        repository.onboardingRequest(action, body)

    override fun storeSession(body: JSONObject) {
        // Throws IllegalStateException unless ok is true, next is "home" and user_id is positive;
        // a missing user_id fails because optLong yields 0.
        check(body.optBoolean("ok") && body.optString("next") == "home" && body.optLong("user_id") > 0L) {
            "Некорректный ответ авторизации"
        }
        repository.saveOnboardingSession(body)
    }

    override fun profileReady(): Boolean =
        repository.refreshProfileWithRetry() is AuthState.Authorized &&
            repository.lastProfileRefreshSucceeded

    override fun login(
        phone: String,
        password: String,
        captchaId: String?,
        answer: String?,
    ): AuthRepository.LoginResult = repository.login(phone, password, captchaId, answer)
}
