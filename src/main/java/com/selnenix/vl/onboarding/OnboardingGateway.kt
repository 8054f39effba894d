/*
 * Declares the onboarding backend contract: configuration and profile-readiness checks, starting
 * by phone, polling session status, confirming a code, password login with nullable captcha
 * fields, storing a returned session body, and a generic action request.
 */
package com.selnenix.vl.onboarding

import com.selnenix.vl.auth.AuthRepository
import org.json.JSONObject

interface OnboardingGateway {
    fun config(): JSONObject
    fun profileReady(): Boolean
    fun status(session: String): AuthRepository.AccessStatusResult
    fun start(phone: String): AuthRepository.AccessStartResult
    fun confirm(session: String, code: String): AuthRepository.AccessConfirmResult
    fun storeSession(body: JSONObject)
    fun request(action: String, body: JSONObject): JSONObject
    fun login(
        phone: String,
        password: String,
        captchaId: String?,
        answer: String?,
    ): AuthRepository.LoginResult
}
