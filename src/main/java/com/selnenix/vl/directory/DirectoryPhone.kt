package com.selnenix.vl.directory

fun dialablePhone(raw: String?): String? {
    // Blank input and the literal text "null" both return null.
    val trimmed = raw?.trim().takeIf { !it.isNullOrEmpty() && it != "null" } ?: return null
    val cleaned = trimmed.filter { it.isDigit() }
    // Numbers shorter than 10 digits are only kept as 3–4 digit short numbers
    if (cleaned.length < 10) return cleaned.takeIf { it.length in 3..4 }
    // A leading + is kept, so "+7 914 123-45-67" becomes "+79141234567".
    return if (trimmed.startsWith("+")) "+$cleaned" else cleaned
}
