package com.selnenix.vl.auth

/**
 * The rule for a new password, shared by sign-up, recovery and the profile's password change: 10 to
 * [maxLength] characters, typed the same twice. Returns the text to show, or null when it passes.
 */
object PasswordRules {
    const val MIN_LENGTH = 10

    fun validateNewPassword(password: String, confirmation: String, maxLength: Int = 200): String? = when {
        password.isBlank() -> "Введите новый пароль"
        password.length < MIN_LENGTH -> "Пароль должен быть не короче $MIN_LENGTH символов"
        password.length > maxLength -> "Пароль должен быть не длиннее $maxLength символов"
        password != confirmation -> "Пароли не совпадают"
        else -> null
    }
}
