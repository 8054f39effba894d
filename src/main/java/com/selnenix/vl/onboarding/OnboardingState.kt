/*
 * Immutable snapshot of one phone's onboarding progress, holding stage, access session, name
 * fields, code, password, captcha answer and busy/error flags for display.
 */
package com.selnenix.vl.onboarding

import com.selnenix.vl.auth.AuthRepository

import org.json.JSONObject

/**
 * Only phone is required, so a fresh state starts at LOADING with empty strings and no captcha or
 * error.
 */
data class OnboardingState(
    val phone: String,
    val stage: OnboardingStage = OnboardingStage.LOADING,
    val session: String = "",
    val method: String = "",
    val callPhone: String = "",
    val verified: Boolean = false,
    val registration: JSONObject? = null,
    val last: String = "",
    val first: String = "",
    val patronymic: String = "",
    val code: String = "",
    val password: String = "",
    val captcha: AuthRepository.LoginCaptcha? = null,
    val captchaAnswer: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
