/*
 * Implements the recovery gateway by delegating to the auth repository, first fixing the
 * repository's password operation to either create or reset. Start hands the captcha and answer to
 * the repository through setters before the call and clears them afterwards, while confirm and
 * finish forward unchanged.
 */
package com.selnenix.vl.password

import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl

class RepositoryPasswordRecoveryGateway(
    private val repository: AuthRepositoryImpl,
    operation: String
) : PasswordRecoveryGateway {
    init {
        // Any other operation string throws IllegalArgumentException before the repository is
        // changed.
        require(operation in listOf("create", "reset"))
        repository.setPasswordOperation(operation)
    }

    override fun start(
        phone: String,
        captcha: AuthRepository.LoginCaptcha?,
        answer: String
    ): AuthRepository.AccessStartResult {
        // The captcha is only held by the repository for the duration of this request
        repository.setRecoveryCaptcha(captcha)
        repository.setRecoveryCaptchaAnswer(answer)
        return try {
            repository.startAccountAccess(phone)
        } finally {
            // The finally block runs even when startAccountAccess throws, so a later request never
            // reuses this captcha or answer.
            repository.setRecoveryCaptcha(null)
            repository.setRecoveryCaptchaAnswer("")
        }
    }

    override fun confirm(session: String, code: String) =
        repository.confirmAccountAccess(session, code)

    override fun finish(session: String, password: String, confirmation: String) =
        repository.finishAccountAccess(session, password, confirmation)
}
