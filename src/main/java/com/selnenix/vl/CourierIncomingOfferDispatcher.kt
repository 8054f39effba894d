/*
 * Starts the ringing flow for an incoming courier offer at most once per request while that offer
 * is still live. dispatch clamps the timeout and works out an expiry, then claims the request in
 * shared preferences under LOCK. Only the call that wins the claim starts
 * CourierIncomingOfferRingingService. When the app is in the foreground, that call also opens
 * CourierIncomingOfferActivity with the same extras. A failed service start releases the claim so
 * a later call can retry.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime

object CourierIncomingOfferDispatcher {
    private const val PREFS_NAME = "courier_offer_delivery"
    private const val PREF_REQUEST_PREFIX = "active_until_"
    /**
     * Added to the request ID to form the notification ID, so request 42 uses 70042.
     */
    private const val NOTIFICATION_ID_OFFSET = 70_000
    /**
     * Serialises the read-then-write on the preferences, but only among callers in this process.
     */
    private val LOCK = Any()

    enum class Result {
        STARTED,
        ALREADY_ACTIVE,
        EXPIRED,
        FAILED
    }

    fun dispatch(
        context: Context,
        requestId: Int,
        timeoutSeconds: Int,
        expiresAt: String?,
        title: String,
        body: String,
        deliveryId: String? = null,
        receiptToken: String? = null
    ): Result {
        if (requestId <= 0) return Result.FAILED
        val appContext = context.applicationContext
        // Out-of-range values are clamped, so 5 becomes 15 and 600 becomes 300.
        val timeout = timeoutSeconds.coerceIn(15, 300)
        // Without a parseable expiresAt, the expiry is now plus the clamped timeout, for example
        // 15 seconds ahead for a timeout of 5.
        val expiresAtEpochMs = parseIsoToEpochMs(expiresAt) ?: (System.currentTimeMillis() + timeout * 1000L)
        val now = System.currentTimeMillis()
        if (expiresAtEpochMs <= now) return Result.EXPIRED

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hasActive = synchronized(LOCK) {
            val activeUntil = prefs.getLong("$PREF_REQUEST_PREFIX$requestId", 0L)
            // A stored expiry still in the future means another call already owns this request.
            // Otherwise, including a stale or absent entry, this call records its own expiry.
            // apply updates the in-memory value at once, so the next locked read sees the claim.
            if (activeUntil > now) true else {
                prefs.edit().putLong("$PREF_REQUEST_PREFIX$requestId", expiresAtEpochMs).apply()
                false
            }
        }
        if (hasActive) return Result.ALREADY_ACTIVE

        val notificationId = NOTIFICATION_ID_OFFSET + requestId
        val serviceIntent = Intent(appContext, CourierIncomingOfferRingingService::class.java).apply {
            action = "courier_offer_ringing_start"
            putExtra("courier_request_id", requestId)
            putExtra("courier_offer_timeout_seconds", timeout)
            putExtra("courier_offer_notification_id", notificationId)
            putExtra("courier_offer_title", title)
            putExtra("courier_offer_body", body)
            expiresAt?.takeIf { it.isNotBlank() }?.let { putExtra("courier_offer_expires_at", it) }
            deliveryId?.takeIf { it.isNotBlank() }?.let { putExtra("courier_push_delivery_id", it) }
            receiptToken?.takeIf { it.isNotBlank() }?.let { putExtra("courier_push_receipt_token", it) }
        }
        // Any exception from the start, such as the platform refusing a background start, counts
        // as failure.
        val started = runCatching { ContextCompat.startForegroundService(appContext, serviceIntent) }.isSuccess
        if (!started) {
            synchronized(LOCK) {
                // Dropping the claim lets a retry start again instead of getting ALREADY_ACTIVE.
                prefs.edit().remove("$PREF_REQUEST_PREFIX$requestId").apply()
            }
            return Result.FAILED
        }

        if (isAppInForeground(appContext)) {
            val openIntent = Intent(appContext, CourierIncomingOfferActivity::class.java).apply {
                // NEW_TASK is required when starting from the application context. SINGLE_TOP with
                // CLEAR_TOP reuses an existing instance, which receives the new extras through
                // onNewIntent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("courier_request_id", requestId)
                putExtra("courier_offer_timeout_seconds", timeout)
                putExtra("courier_offer_notification_id", notificationId)
                putExtra("courier_offer_title", title)
                putExtra("courier_offer_body", body)
                expiresAt?.takeIf { it.isNotBlank() }?.let { putExtra("courier_offer_expires_at", it) }
                deliveryId?.takeIf { it.isNotBlank() }?.let { putExtra("courier_push_delivery_id", it) }
                receiptToken?.takeIf { it.isNotBlank() }?.let { putExtra("courier_push_receipt_token", it) }
            }
            appContext.startActivity(openIntent)
        }
        return Result.STARTED
    }

    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val appProcess = appProcesses.firstOrNull { it.processName == context.packageName }
        // Only IMPORTANCE_FOREGROUND counts here, and a missing process entry also returns false.
        return appProcess != null && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun parseIsoToEpochMs(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // Tries Instant, then offset, then zoned parsing. Input that fails all three yields null,
        // so dispatch falls back to the timeout.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrElse {
            runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrElse {
                runCatching { ZonedDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            }
        }
    }
}
