package com.selnenix.vl.maxcustomer

import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE pair of the native MAX sign-in (RFC 7636, S256): the verifier stays on the device, only its
 * challenge goes to the server at start, and the verifier is shown again to redeem the session.
 */
object MaxLoginPkce {
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /** 32 random bytes as 43 URL-safe characters. */
    fun newVerifier(): String = base64Url.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    fun challengeOf(verifier: String): String =
        base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Only https links on max.ru or its subdomains are opened. */
    fun isMaxUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme == "https" && (host == "max.ru" || host.endsWith(".max.ru"))
    }
}
