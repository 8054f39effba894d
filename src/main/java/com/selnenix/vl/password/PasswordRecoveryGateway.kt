/*
 * Abstracts the three recovery calls: start with a phone and optional captcha answer, confirm a
 * code for a session, then finish with a password.
 */
package com.selnenix.vl.password

import com.selnenix.vl.auth.AuthRepository

interface PasswordRecoveryGateway {
    fun start(phone: String, captcha: AuthRepository.LoginCaptcha?, answer: String): AuthRepository.AccessStartResult
    fun confirm(session: String, code: String): AuthRepository.AccessConfirmResult
    fun finish(session: String, password: String, confirmation: String): AuthRepository.AccessFinishResult
}
