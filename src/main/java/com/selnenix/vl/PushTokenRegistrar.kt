/*
 * Sends the device's FCM token to the backend for the signed-in user and removes it at logout,
 * each time on a new background thread. Work runs under one lock shared by all instances, so
 * registration and logout never overlap. Each step compares AuthRepositoryImpl.sessionRevision
 * with the value read at its start, and drops its work once the session has changed. The last
 * token and user ID sent are kept in private SharedPreferences. Registration uses them to skip
 * duplicate sends, and readHealthSnapshot uses them to report status.
 */
package com.selnenix.vl

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import java.util.concurrent.TimeUnit

/**
 * The unregister call at logout is only available when the repository is an AuthRepositoryImpl.
 */
class PushTokenRegistrar(
    private val context: Context,
    private val authRepository: AuthRepository = AuthRepositoryImpl(context.applicationContext),
) {
    fun registerCurrentTokenAsync(reason: String) {
        Thread {
            synchronized(TOKEN_LIFECYCLE_LOCK) {
                val token = runCatching {
                    // Waits at most 10 s for the FCM token; a timeout or error is logged and
                    // treated as no token.
                    Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
                }.onFailure { throwable ->
                    Log.w(TAG, "Unable to get FCM token ($reason)", throwable)
                }.getOrNull()
                if (token.isNullOrBlank()) return@synchronized
                registerToken(token, reason)
            }
        }.start()
    }

    fun registerTokenAsync(token: String, reason: String) {
        Thread {
            synchronized(TOKEN_LIFECYCLE_LOCK) {
                registerToken(token, reason)
            }
        }.start()
    }

    /**
     * Clears auth and the stored registration record on the calling thread, then unregisters and
     * deletes the FCM token in the background; onFinished runs on that thread afterwards even if a
     * step throws.
     */
    fun unregisterForLogoutAsync(onFinished: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSentToken = prefs.getString(PREF_LAST_SENT_TOKEN, null)
        // Taken before clearAuth and the prefs wipe, so the background thread works from these
        // values rather than the cleared state.
        val installationId = AndroidInstallationIdentity.getOrCreate(context)
        val impl = authRepository as? AuthRepositoryImpl
        val pushUnregister = impl?.capturePushUnregister()
        authRepository.clearAuth()
        // Read after clearAuth, so a later change means a new session began before the background
        // step ran.
        val lifecycleRevision = AuthRepositoryImpl.sessionRevision
        prefs.edit()
            .remove(PREF_LAST_SENT_TOKEN)
            .remove(PREF_LAST_SENT_USER_ID)
            .remove(PREF_LAST_SENT_AT_MS)
            .apply()

        Thread {
            try {
                synchronized(TOKEN_LIFECYCLE_LOCK) {
                    // With a non-AuthRepositoryImpl repository pushUnregister is null, nothing is
                    // sent and no failure is logged.
                    val unregisterResult = runCatching {
                        pushUnregister?.invoke(lastSentToken, installationId)
                    }.onFailure { throwable ->
                        Log.w(TAG, "Unable to unregister push token during logout", throwable)
                    }.getOrNull()
                    if (unregisterResult?.success == false) Log.w(TAG, "Push unregister failed during logout")
                    // The FCM token is deleted only when no new session has started and nobody is
                    // signed in, so a quick re-login keeps its token.
                    if (
                        lifecycleRevision == AuthRepositoryImpl.sessionRevision &&
                        authRepository.getCachedAuthState() !is AuthState.Authorized &&
                        authRepository.getAccessToken().isNullOrBlank()
                    ) {
                        runCatching {
                            Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 10, TimeUnit.SECONDS)
                        }.onFailure { throwable ->
                            Log.w(TAG, "Unable to delete FCM token during logout", throwable)
                        }
                    }
                }
            } finally {
                onFinished()
            }
        }.start()
    }

    private fun registerToken(token: String, reason: String) {
        // Captured before any network call; the loop below stops without writing prefs if a logout
        // or login bumps the revision mid-registration.
        val lifecycleRevision = AuthRepositoryImpl.sessionRevision
        val trimmed = token.trim()
        if (trimmed.isBlank()) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val authState = authRepository.getCachedAuthState()
        if (authState !is AuthState.Authorized) {
            Log.d(TAG, "Skip token registration, user is not authorized ($reason)")
            return
        }

        // A missing or non-positive ID becomes null, which disables the duplicate check below and
        // is stored as 0.
        val userId = authState.profile.id?.takeIf { it > 0L }
        val lastSentToken = prefs.getString(PREF_LAST_SENT_TOKEN, null)?.trim().orEmpty()
        val lastSentUserId = prefs.getLong(PREF_LAST_SENT_USER_ID, 0L).takeIf { it > 0L }
        // Example: a token already sent for user 42 and offered again for user 42 is skipped; the
        // same token for user 7 is sent again.
        if (lastSentToken == trimmed && userId != null && lastSentUserId == userId) {
            Log.d(TAG, "Skip token registration, already sent ($reason)")
            return
        }

        if (!authRepository.ensureWebSessionReady()) {
            Log.w(TAG, "Skip token registration, session not ready ($reason)")
            return
        }

        // Check auth state again after preparing the session
        val finalAuthState = authRepository.getCachedAuthState()
        if (finalAuthState !is AuthState.Authorized || finalAuthState.profile.id != userId) {
            Log.w(TAG, "Skip token registration, auth changed while preparing ($reason)")
            return
        }
        val installationId = AndroidInstallationIdentity.getOrCreate(context)

        // Up to three attempts, sleeping (attempt+1)*1500 ms after each failure: 1.5 s, 3 s, then
        // 4.5 s after the third.
        repeat(3) { attempt ->
            if (lifecycleRevision != AuthRepositoryImpl.sessionRevision) return
            val result = authRepository.registerPushToken(trimmed, installationId)
            if (lifecycleRevision != AuthRepositoryImpl.sessionRevision) return
            if (result.success) {
                // The record is written only on success, so a failed run leaves the old record and
                // the next call sends again.
                prefs.edit()
                    .putString(PREF_LAST_SENT_TOKEN, trimmed)
                    .putLong(PREF_LAST_SENT_USER_ID, userId ?: 0L)
                    .putLong(PREF_LAST_SENT_AT_MS, System.currentTimeMillis())
                    .apply()
                Log.i(TAG, "Push token registered ($reason)")
                return
            }

            Log.w(TAG, "Push token register failed, attempt=${attempt + 1}, reason=$reason, error=${result.errorMessage}")
            Thread.sleep((attempt + 1) * 1500L)
        }
        Log.w(TAG, "Push token registration failed after retries ($reason)")
    }

    companion object {
        private const val TAG = "PushTokenRegistrar"
        private const val PREFS_NAME = "push_token_registrar"
        private const val PREF_LAST_SENT_TOKEN = "last_sent_token"
        private const val PREF_LAST_SENT_USER_ID = "last_sent_user_id"
        private const val PREF_LAST_SENT_AT_MS = "last_sent_at_ms"
        /**
         * In the companion, so separate instances still serialize on one lock.
         */
        private val TOKEN_LIFECYCLE_LOCK = Any()

        data class HealthSnapshot(val registeredForUser: Boolean, val lastRegisteredAtMs: Long)

        /**
         * registeredForUser needs a non-blank stored token and a positive userId equal to the
         * stored one; both fields read as false or 0 after logout removes the record.
         */
        fun readHealthSnapshot(context: Context, userId: Long): HealthSnapshot {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val hasToken = !prefs.getString(PREF_LAST_SENT_TOKEN, null).isNullOrBlank()
            val registeredUserId = prefs.getLong(PREF_LAST_SENT_USER_ID, 0L)
            return HealthSnapshot(
                registeredForUser = hasToken && userId > 0L && registeredUserId == userId,
                lastRegisteredAtMs = prefs.getLong(PREF_LAST_SENT_AT_MS, 0L),
            )
        }
    }
}
