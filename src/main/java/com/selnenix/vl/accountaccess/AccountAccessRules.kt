/*
 * Maps server verification answers to the next screen step and to a status snapshot, and turns the
 * call number into a dialable tel URI or display text.
 */
package com.selnenix.vl.accountaccess

import com.selnenix.vl.auth.AuthRepository

/** Чистая логика потока доступа к аккаунту. */
object AccountAccessRules {

    private const val FLOW_NEW_ACCOUNT = "new_account"

    fun stepAfterStart(verificationMethod: String): AccountAccessStep = when (verificationMethod) {
        "mango_inbound" -> AccountAccessStep.CALL
        else -> AccountAccessStep.CODE
    }

    fun stepAfterVerified(flow: String): AccountAccessStep = when (flow) {
        FLOW_NEW_ACCOUNT -> AccountAccessStep.PROFILE
        else -> AccountAccessStep.PASSWORD
    }

    fun toSnapshot(result: AuthRepository.AccessStatusResult): AccessStatusSnapshot = when {
        result.networkError -> AccessStatusSnapshot.NetworkError
        result.notFound -> AccessStatusSnapshot.Ended("not_found")
        // Verified needs both the status string and the verified flag; a "verified" status without
        // the flag falls through to the generic Ended branch below.
        result.status == "verified" && result.verified ->
            AccessStatusSnapshot.Verified(result.flow, result.nextStep)
        result.status == "pending" -> AccessStatusSnapshot.Pending(result.ttlSeconds)
        !result.status.isNullOrBlank() -> AccessStatusSnapshot.Ended(result.status)
        else -> AccessStatusSnapshot.NetworkError
    }

    fun dialUri(callPhone: String): String? {
        val digits = callPhone.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        // Keeps only digits plus a leading plus sign, so " +7 (900) 1" gives "tel:+79001".
        return if (callPhone.trim().startsWith("+")) "tel:+$digits" else "tel:$digits"
    }

    fun formatCallPhone(callPhone: String): String {
        val digits = callPhone.filter { it.isDigit() }
        // An 11-digit number starting with 7 is shown as +7 XXX XXX-XX-XX; any other number is
        // returned trimmed, as entered.
        if (digits.length == 11 && digits.startsWith('7')) {
            val rest = digits.drop(1)
            return "+7 ${rest.substring(0, 3)} ${rest.substring(3, 6)}-${rest.substring(6, 8)}-${rest.substring(8, 10)}"
        }
        return callPhone.trim()
    }
}
