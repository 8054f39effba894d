/*
 * Holds the recovery screen's state, including the current step, entered fields, captcha and
 * answer, busy and error flags, and two countdowns kept in seconds.
 */
package com.selnenix.vl.password

import androidx.compose.ui.text.input.TextFieldValue
import com.selnenix.vl.auth.AuthRepository

data class PasswordRecoveryState(
    val step: PasswordRecoveryStep = PasswordRecoveryStep.PHONE,
    val phone: TextFieldValue = TextFieldValue(""),
    val code: String = "",
    val password: String = "",
    val confirmation: String = "",
    val captcha: AuthRepository.LoginCaptcha? = null,
    val answer: String = "",
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val resendSeconds: Int = 0,
    val blockedSeconds: Int = 0
)
