/*
 * Keeps a profile's balance current while a screen is visible, through two paths that both end in
 * refreshBalanceInline. One path is a 30-second polling loop on the main looper. The other is a
 * WebSocket whose open event and "balances_changed" or "tokens" messages trigger an immediate
 * refresh. Worker-thread results and listener callbacks are posted back to the main-looper handler
 * before they touch the shared flags. onStart, onStop and onLoginSuccess switch the paths on and
 * off, and onDestroy also shuts down the HTTP client.
 */
package com.selnenix.vl

import android.os.Handler
import android.os.Looper
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ProfileBalanceController(
    private val authRepository: AuthRepository,
    private val wsUserUrl: String,
    private val onStateUpdate: (AuthState) -> Unit
) {
    companion object {
        private const val FALLBACK_BALANCE_REFRESH_MS = 30_000L
        private const val WS_RECONNECT_BASE_MS = 2_000L
        private const val WS_RECONNECT_MAX_MS = 60_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only one profile fetch runs at a time; a refresh requested while one is running is dropped,
     * not queued.
     */
    private val inlineRefreshInFlight = AtomicBoolean(false)
    private var inlineRefreshEnabled = false
    private var realtimeEnabled = false
    /**
     * Stays true from the start of a connect until the socket opens or disconnects, so a null
     * wsConnection alone does not permit a new attempt.
     */
    private var wsConnecting = false
    private var wsConnection: WebSocket? = null
    private var wsReconnectDelayMs = WS_RECONNECT_BASE_MS

    private val wsClient: OkHttpClient by lazy {
        OkHttpClient.Builder().retryOnConnectionFailure(true).build()
    }

    private val inlineRefreshRunnable = object : Runnable {
        override fun run() {
            if (!inlineRefreshEnabled) return
            refreshBalanceInline()
            // Reposts itself every 30 s; the enabled check lets a tick that is already running
            // finish without rescheduling after stop.
            handler.postDelayed(this, FALLBACK_BALANCE_REFRESH_MS)
        }
    }

    private val wsReconnectRunnable = Runnable { connectBalanceWebSocketIfNeeded() }

    fun onStart() {
        startRealtimeBalanceUpdates()
        startInlineBalanceRefresh()
    }

    fun onStop() {
        stopRealtimeBalanceUpdates()
        stopInlineBalanceRefresh()
    }

    fun onDestroy() {
        stopRealtimeBalanceUpdates()
        stopInlineBalanceRefresh()
        wsClient.dispatcher.executorService.shutdown()
        wsClient.connectionPool.evictAll()
    }

    fun onLoginSuccess() {
        startRealtimeBalanceUpdates()
        refreshBalanceInline()
    }

    private fun startInlineBalanceRefresh() {
        inlineRefreshEnabled = true
        // Removing first keeps repeated onStart calls from running two polling chains, and the
        // first refresh runs at once rather than after 30 s.
        handler.removeCallbacks(inlineRefreshRunnable)
        handler.post(inlineRefreshRunnable)
    }

    private fun stopInlineBalanceRefresh() {
        inlineRefreshEnabled = false
        handler.removeCallbacks(inlineRefreshRunnable)
    }

    private fun startRealtimeBalanceUpdates() {
        realtimeEnabled = true
        wsReconnectDelayMs = WS_RECONNECT_BASE_MS
        connectBalanceWebSocketIfNeeded()
    }

    private fun stopRealtimeBalanceUpdates() {
        realtimeEnabled = false
        wsConnecting = false
        handler.removeCallbacks(wsReconnectRunnable)
        val current = wsConnection
        wsConnection = null
        // The field is cleared before close, so the resulting onClosed callback fails the check in
        // handleWsDisconnected and schedules no reconnect.
        current?.close(1000, "activity-stopped")
    }

    private fun connectBalanceWebSocketIfNeeded() {
        // When the cached state is not Authorized, nothing is scheduled, so another attempt waits
        // for the next start or login.
        if (!realtimeEnabled || wsConnecting || wsConnection != null) return
        val cachedState = authRepository.getCachedAuthState()
        if (cachedState !is AuthState.Authorized) return
        wsConnecting = true
        // The cookie is resolved off the main thread, and realtimeEnabled is checked again on the
        // handler because stop may have run in the meantime.
        thread {
            val sessionCookie = resolveWebSessionCookie(authRepository)
            val postOnUi = Runnable {
                if (!realtimeEnabled) {
                    wsConnecting = false
                    return@Runnable
                }
                // A missing cookie counts as a failed attempt and backs off like a dropped
                // connection.
                if (sessionCookie.isNullOrBlank()) {
                    wsConnecting = false
                    scheduleWsReconnect()
                    return@Runnable
                }
                openBalanceWebSocket(sessionCookie)
            }
            handler.post(postOnUi)
        }
    }

    private fun openBalanceWebSocket(sessionCookie: String) {
        val request = Request.Builder()
            .url(wsUserUrl)
            .addHeader("Cookie", sessionCookie)
            .build()
        wsConnection = wsClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    handler.post {
                        wsConnecting = false
                        wsReconnectDelayMs = WS_RECONNECT_BASE_MS
                        refreshBalanceInline()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Malformed JSON or a missing type yields an empty string and is ignored;
                    // trimming and lowercasing let " Tokens " match.
                    val type = runCatching {
                        JSONObject(text).optString("type", "")
                    }.getOrDefault("").trim().lowercase()
                    if (type == "balances_changed" || type == "tokens") {
                        handler.post { refreshBalanceInline() }
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    handler.post { handleWsDisconnected(webSocket) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    handler.post { handleWsDisconnected(webSocket) }
                }
            }
        )
    }

    private fun handleWsDisconnected(webSocket: WebSocket) {
        // Callbacks from a socket that was replaced, or closed by stop, are ignored.
        if (wsConnection != webSocket) return
        wsConnection = null
        wsConnecting = false
        scheduleWsReconnect()
    }

    // Exponential backoff between reconnect attempts, capped at WS_RECONNECT_MAX_MS.
    private fun scheduleWsReconnect() {
        if (!realtimeEnabled) return
        handler.removeCallbacks(wsReconnectRunnable)
        handler.postDelayed(wsReconnectRunnable, wsReconnectDelayMs)
        // The wait uses the value before doubling, so successive waits are 2, 4, 8, 16 and 32 s,
        // then 60 s each time because 64 s is capped.
        wsReconnectDelayMs = (wsReconnectDelayMs * 2).coerceAtMost(WS_RECONNECT_MAX_MS)
    }

    private fun refreshBalanceInline() {
        if (!inlineRefreshInFlight.compareAndSet(false, true)) return
        thread {
            val state = authRepository.refreshProfileWithRetry()
            handler.post {
                // The flag is cleared just before the state is delivered, so a refresh started
                // from inside onStateUpdate is not dropped.
                inlineRefreshInFlight.set(false)
                onStateUpdate(state)
            }
        }
    }
}
