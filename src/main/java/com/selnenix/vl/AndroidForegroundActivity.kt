/*
 * Sends a throttled, fire-and-forget POST to a foreground-activity endpoint carrying the user's
 * bearer token and web session cookie. signal() applies a five-minute throttle that resets
 * whenever AuthRepositoryImpl.sessionRevision changes, requires a cached Authorized state and at
 * least one credential, then starts a new thread for the request. The revision is checked before
 * the credentials are read, after they are read and again on the worker thread, so no request goes
 * out once the session has moved on.
 */
package com.selnenix.vl

import android.content.Context
import android.os.SystemClock
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.net.HttpURLConnection
import java.net.URL

class AndroidForegroundActivity(context: Context) {

    private val authRepository = AuthRepositoryImpl(context.applicationContext)
    private var lastSignalElapsedMs = 0L
    /**
     * Starts at -1 so the first call is not throttled unless the revision is also -1.
     */
    private var lastSignalEpoch = -1L

    fun signal() {
        val nowElapsed = SystemClock.elapsedRealtime()
        val epoch = AuthRepositoryImpl.sessionRevision
        // Signal at most once per interval, unless the session changed since the last signal.
        if (lastSignalEpoch == epoch && nowElapsed - lastSignalElapsedMs < INTERVAL_MS) return
        if (authRepository.getCachedAuthState() !is AuthState.Authorized) return
        val accessToken = authRepository.getAccessToken()
        val webSessionCookie = authRepository.getWebSessionCookie()
        if (accessToken.isNullOrBlank() && webSessionCookie.isNullOrBlank()) return
        // The revision is read again because the credentials may belong to a newer session by now;
        // if it moved, nothing is recorded and a later call retries.
        val signalEpoch = AuthRepositoryImpl.sessionRevision
        if (signalEpoch != epoch) return
        // Recorded before the request runs, so a failed request still blocks further signals for
        // this revision for five minutes.
        lastSignalEpoch = epoch
        lastSignalElapsedMs = nowElapsed
        Thread {
            runCatching {
                if (AuthRepositoryImpl.sessionRevision != signalEpoch) return@runCatching
                val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer $accessToken")
                    }
                    if (webSessionCookie != null) {
                        connection.setRequestProperty("Cookie", webSessionCookie)
                    }
                    val code = connection.responseCode
                    (if (code in 200..299) connection.inputStream else connection.errorStream)?.close()
                } finally {
                    connection.disconnect()
                }
            }
        }.start()
    }

    private companion object {
        const val ENDPOINT = "https://api.example/api/mobile/activity/foreground"
        const val INTERVAL_MS = 5L * 60L * 1000L
    }
}
