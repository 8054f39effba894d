/*
 * Holds the login form's phone field, password and optional error text, all empty by default.
 */
package com.selnenix.vl.profile

import androidx.compose.ui.text.input.TextFieldValue

data class LoginFormState(
    val phoneInput: TextFieldValue = TextFieldValue(""),
    val password: String = "",
    val errorMessage: String? = null,
)
