package com.selnenix.vl.auth

/**
 * True only for HTTP 400 whose message mentions verification_method, ignoring case.
 */
fun shouldRetryStartWithoutVerificationMethod(httpCode: Int, errorMessage: String): Boolean =
    httpCode == 400 && errorMessage.contains("verification_method", ignoreCase = true)

/**
 * Blank input falls back to voicepassword.
 */
fun resolveVerificationMethod(rawMethod: String): String =
    rawMethod.trim().ifBlank { VERIFICATION_VOICEPASSWORD }

const val VERIFICATION_VOICEPASSWORD = "voicepassword"
const val VERIFICATION_MANGO_INBOUND = "mango_inbound"
