package com.selnenix.vl

import com.selnenix.vl.auth.AuthRepository

/**
 * The portal web cookie of the held session, or null without one. Reads the stored session only, so
 * it may be called on the main thread.
 */
fun resolveWebSessionCookie(authRepository: AuthRepository): String? =
    authRepository.getWebSessionCookie()?.takeIf { it.isNotBlank() }

@JvmName("resolveWebSessionCookieOf")
fun AuthRepository.resolveWebSessionCookie(): String? = resolveWebSessionCookie(this)
