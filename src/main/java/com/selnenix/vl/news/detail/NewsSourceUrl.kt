package com.selnenix.vl.news.detail

import java.net.URI
import java.util.Locale

/** Returns the ASCII form of an http(s) URL with a host and no user info, or null otherwise. */
internal fun normalizeSafeNewsSourceUrl(rawUrl: String): String? {
    val trimmed = rawUrl.trim()
    // Blank input and the literal text "null" both mean there is no link.
    if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true)) return null

    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    if (scheme != "http" && scheme != "https") return null
    // A URL with a user-info part is rejected.
    if (uri.host.isNullOrBlank() || uri.userInfo != null) return null

    return uri.toASCIIString()
}

/**
 * Returns false without calling launch when the URL is rejected.
 */
internal fun launchSafeNewsSourceUrl(rawUrl: String, launch: (String) -> Unit): Boolean {
    val safeUrl = normalizeSafeNewsSourceUrl(rawUrl) ?: return false
    launch(safeUrl)
    return true
}
