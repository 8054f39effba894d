/*
 * Delivers install telemetry events (first open, update, active) to a backend as single-event JSON
 * batches. startAsync runs one pass at a time on a background thread. AndroidTelemetryPlanner
 * decides which events are due from state kept in SharedPreferences. Each event is sent with up to
 * three attempts and confirmed to the planner only after a 2xx response. Events go out in a fixed
 * order, and the pass stops at the first event that cannot be delivered.
 */
package com.selnenix.vl

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class AndroidTelemetryClient(
    context: Context,
    private val authRepository: AuthRepository = AuthRepositoryImpl(context.applicationContext),
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val planner = AndroidTelemetryPlanner(SharedPreferencesTelemetryStore(preferences))
    private val running = AtomicBoolean(false)

    fun startAsync() {
        // The compareAndSet lets only one pass run; calls made while a pass is running return at
        // once, and the finally block reopens the gate even after an error.
        if (!running.compareAndSet(false, true)) return
        Thread {
            try {
                sendPendingEvents()
            } catch (error: Exception) {
                Log.w(TAG, "Android telemetry failed", error)
            } finally {
                running.set(false)
            }
        }.start()
    }

    private fun sendPendingEvents() {
        val installationId = AndroidInstallationIdentity.getOrCreate(appContext)
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val versionName = packageInfo.versionName ?: "unknown"
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }

        // An event is confirmed only after it is delivered. An early return leaves later events
        // unsent until the next startAsync, so an update or active event never overtakes an
        // undelivered first-open.
        planner.nextFirstOpen()?.let { event ->
            if (!sendWithRetry(event, installationId, versionName, versionCode)) return
            planner.confirmFirstOpen(versionName, versionCode, System.currentTimeMillis())
        }

        planner.nextUpdate(versionCode)?.let { event ->
            if (!sendWithRetry(event, installationId, versionName, versionCode)) return
            planner.confirmUpdate(versionName, versionCode, System.currentTimeMillis())
        }

        planner.nextActive(System.currentTimeMillis())?.let { event ->
            if (!sendWithRetry(event, installationId, versionName, versionCode)) return
            planner.confirmActive(System.currentTimeMillis())
        }
    }

    private fun sendWithRetry(
        event: AndroidTelemetryPlanner.PendingEvent,
        installationId: String,
        versionName: String,
        versionCode: Int,
    ): Boolean {
        // With MAX_ATTEMPTS = 3, the code waits 1,500 ms after the first failure and 3,000 ms
        // after the second, and does not wait after the last. That is at most 4.5 s of sleep plus
        // network timeouts.
        repeat(MAX_ATTEMPTS) { index ->
            if (sendEvent(event, installationId, versionName, versionCode)) return true
            // RETRY_DELAYS_MS has MAX_ATTEMPTS - 1 entries, and this guard keeps the index within
            // it.
            if (index + 1 < MAX_ATTEMPTS) {
                Thread.sleep(RETRY_DELAYS_MS[index])
            }
        }
        return false
    }

    private fun sendEvent(
        event: AndroidTelemetryPlanner.PendingEvent,
        installationId: String,
        versionName: String,
        versionCode: Int,
    ): Boolean {
        val body = JSONObject().apply {
            put("events", JSONArray().put(
                JSONObject().apply {
                    put("installationId", installationId)
                    put("idempotencyKey", event.idempotencyKey)
                    put("eventType", event.type)
                    put("appVersionName", versionName)
                    put("appVersionCode", versionCode)
                    // The previous-version keys are left out of the body entirely when the planner
                    // gives null.
                    event.previousVersionName?.let { put("previousVersionName", it) }
                    event.previousVersionCode?.let { put("previousVersionCode", it) }
                    put("androidRelease", normalized(Build.VERSION.RELEASE, 64))
                    put("apiLevel", Build.VERSION.SDK_INT)
                    put("manufacturer", normalized(Build.MANUFACTURER, 120).lowercase(Locale.ROOT))
                    put("model", normalized(Build.MODEL, 160))
                    put("clientTimestamp", utcTimestamp())
                }
            ))
        }

        return runCatching {
            val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Credentials are read again on every attempt, so a token refreshed between
                // retries is used.
                authRepository.getAccessToken()?.let { setRequestProperty("Authorization", "Bearer $it") }
                authRepository.getWebSessionCookie()?.let { setRequestProperty("Cookie", it) }
            }

            try {
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }

                // Any non-2xx status, or any exception thrown while connecting or writing, makes this
                // attempt fail so that sendWithRetry tries again.
                val success = connection.responseCode in 200..299
                runCatching {
                    (if (success) connection.inputStream else connection.errorStream)?.close()
                }
                success
            } finally {
                connection.disconnect()
            }
        }.getOrElse { error ->
            Log.w(TAG, "Telemetry event ${event.type} delivery failed: ${error.message}")
            false
        }
    }

    /**
     * Collapses whitespace before cutting to maxLength. For example, "  Pixel   7 " becomes "Pixel
     * 7", and null or all-blank input becomes "unknown".
     */
    private fun normalized(value: String?, maxLength: Int): String =
        (value ?: "").trim()
            .replace(Regex("\\s+"), " ")
            .take(maxLength)
            .ifBlank { "unknown" }

    private fun utcTimestamp(): String {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    private class SharedPreferencesTelemetryStore(
        private val prefs: SharedPreferences,
    ) : TelemetryStateStore {
        override fun getString(key: String): String? = prefs.getString(key, null)

        /**
         * A null value removes the key. apply() writes in the background, so a crash right after a
         * confirm may lose that write.
         */
        override fun putString(key: String, value: String?) {
            prefs.edit().apply {
                if (value == null) remove(key) else putString(key, value)
            }.apply()
        }

        override fun getLong(key: String, fallback: Long): Long = prefs.getLong(key, fallback)

        override fun putLong(key: String, value: Long) {
            prefs.edit().putLong(key, value).apply()
        }

        override fun getBoolean(key: String, fallback: Boolean): Boolean = prefs.getBoolean(key, fallback)

        override fun putBoolean(key: String, value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "android_telemetry"
        private const val ENDPOINT = "https://api.example/api/mobile/android-telemetry/events"
        private const val TAG = "AndroidTelemetry"
        private const val MAX_ATTEMPTS = 3
        private val RETRY_DELAYS_MS = longArrayOf(1_500L, 3_000L)
    }
}
