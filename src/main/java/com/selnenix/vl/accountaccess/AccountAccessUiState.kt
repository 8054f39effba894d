/*
 * Immutable state of the account access screen: the current step, form inputs, verification
 * session and call check flags. The defaults describe a fresh phone step that is neither busy nor
 * failed, with onboarding left null until a JSON object is set.
 */
package com.selnenix.vl.accountaccess

import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

data class AccountAccessUiState(
    val step: AccountAccessStep = AccountAccessStep.PHONE,
    val flow: String = "",
    val phoneInput: TextFieldValue = TextFieldValue(""),
    val enteredPhoneDisplay: String = "",
    val code: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val patronymic: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
    val onboarding: JSONObject? = null,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val verificationSessionId: String = "",
    val callPhone: String = "",
    val checkingCall: Boolean = false,
    val statusMessage: String? = null,
    val callExpired: Boolean = false,
)
