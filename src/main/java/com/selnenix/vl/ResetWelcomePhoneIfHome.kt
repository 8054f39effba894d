/*
 * Clears welcomePhone to an empty TextFieldValue when the access decision's entry is HOME; other
 * entries leave it untouched.
 */
package com.selnenix.vl

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.selnenix.vl.home.HomeAccessDecision
import com.selnenix.vl.home.HomeEntry

internal fun resetWelcomePhoneIfHome(
    access: HomeAccessDecision,
    welcomePhone: MutableState<TextFieldValue>
) {
    if (access.entry == HomeEntry.HOME) {
        welcomePhone.value = TextFieldValue()
    }
}
