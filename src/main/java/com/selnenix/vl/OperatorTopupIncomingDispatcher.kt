/*
 * Starts and stops an incoming top-up alert for one request. dispatch clamps the ring time and
 * works out a deadline. It records that deadline in private shared preferences under a per-request
 * key, then starts the ringing foreground service. When the app process is in the foreground it
 * also opens the incoming activity with the same extras. The stored entry makes a repeated
 * dispatch for the same request return ALREADY_ACTIVE until its deadline passes, and
 * stopForRequest clears it, sends a stop action to the service and dismisses the activity.
 */
package com.selnenix.vl

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime

object OperatorTopupIncomingDispatcher {
    /**
     * Outcome of dispatch: EXPIRED when the deadline is already past, ALREADY_ACTIVE when an
     * unexpired entry exists, FAILED for a non-positive id or a service start that threw.
     */
    enum class Result {
        STARTED,
        ALREADY_ACTIVE,
        EXPIRED,
        FAILED,
    }

    private const val PREFS_NAME = "operator_topup_alert_delivery"
    private const val PREF_REQUEST_PREFIX = "active_until_"
    /**
     * The notification id is this offset plus the request id, so request 42 gets 80042.
     */
    private const val NOTIFICATION_ID_OFFSET = 80_000
    private val LOCK = Any()

    fun dispatch(
        context: Context,
        requestId: Int,
        ringSeconds: Int,
        vibrate: Boolean,
        expiresAt: String?,
        attemptNo: Int,
        amountRub: Int,
        crystalsAmount: Int,
        serviceCity: String?,
        bankName: String? = null,
        requisiteTitle: String? = null,
    ): Result {
        if (requestId <= 0) return Result.FAILED

        val appContext = context.applicationContext
        // Clamped to 5..90 seconds, so 3 becomes 5 and 120 becomes 90.
        val safeRingSeconds = ringSeconds.coerceIn(5, 90)
        // When expiresAt is missing or unparseable, the deadline is now plus the ring time, so
        // with 30 seconds the request counts as active for 30 seconds.
        val expiresAtMs = parseIsoToEpochMs(expiresAt)
            ?: (System.currentTimeMillis() + safeRingSeconds * 1_000L)
        val nowMs = System.currentTimeMillis()
        if (expiresAtMs <= nowMs) return Result.EXPIRED

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The read and the write happen under one lock, so two concurrent dispatches for the same
        // id cannot both pass the check; apply updates the in-memory value at once even though the
        // disk write is asynchronous.
        synchronized(LOCK) {
            val alreadyActiveUntil = prefs.getLong(PREF_REQUEST_PREFIX + requestId, 0L)
            // An absent key reads as 0, and a past deadline also fails this test, so the request
            // may be started again.
            if (alreadyActiveUntil > nowMs) return Result.ALREADY_ACTIVE
            prefs.edit().putLong(PREF_REQUEST_PREFIX + requestId, expiresAtMs).apply()
        }

        val notificationId = NOTIFICATION_ID_OFFSET + requestId
        val serviceIntent = Intent(appContext, OperatorTopupRingingService::class.java).apply {
            action = "operator_topup_ringing_start"
            putExtra("operator_topup_request_id", requestId)
            putExtra("operator_topup_ring_seconds", safeRingSeconds)
            putExtra("operator_topup_vibrate", vibrate)
            putExtra("operator_topup_notification_id", notificationId)
            putExtra("operator_topup_attempt_no", attemptNo)
            putExtra("operator_topup_amount_rub", amountRub)
            putExtra("operator_topup_crystals", crystalsAmount)
            if (!serviceCity.isNullOrBlank()) {
                putExtra("operator_topup_city", serviceCity)
            }
            if (!bankName.isNullOrBlank()) {
                putExtra("operator_topup_bank", bankName)
            }
            if (!requisiteTitle.isNullOrBlank()) {
                putExtra("operator_topup_requisite_title", requisiteTitle)
            }
            if (!expiresAt.isNullOrBlank()) {
                putExtra("operator_topup_expires_at", expiresAt)
            }
        }

        // Any exception from starting the service becomes false instead of propagating.
        val startedService = runCatching {
            ContextCompat.startForegroundService(appContext, serviceIntent)
            true
        }.getOrDefault(false)
        if (!startedService) {
            synchronized(LOCK) {
                // Dropping the entry keeps a later retry for this request from being rejected as
                // already active.
                prefs.edit().remove(PREF_REQUEST_PREFIX + requestId).apply()
            }
            return Result.FAILED
        }

        // The activity is launched only at foreground importance; otherwise the service alone
        // alerts the user.
        if (isAppInForeground(appContext)) {
            val activityIntent = Intent(appContext, OperatorTopupIncomingActivity::class.java).apply {
                // NEW_TASK is required when starting from the application context, and CLEAR_TOP
                // with SINGLE_TOP lets an existing instance on top receive the new intent instead
                // of stacking a copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("operator_topup_request_id", requestId)
                putExtra("operator_topup_ring_seconds", safeRingSeconds)
                putExtra("operator_topup_notification_id", notificationId)
                putExtra("operator_topup_attempt_no", attemptNo)
                putExtra("operator_topup_amount_rub", amountRub)
                putExtra("operator_topup_crystals", crystalsAmount)
                if (!serviceCity.isNullOrBlank()) {
                    putExtra("operator_topup_city", serviceCity)
                }
                if (!bankName.isNullOrBlank()) {
                    putExtra("operator_topup_bank", bankName)
                }
                if (!requisiteTitle.isNullOrBlank()) {
                    putExtra("operator_topup_requisite_title", requisiteTitle)
                }
                if (!expiresAt.isNullOrBlank()) {
                    putExtra("operator_topup_expires_at", expiresAt)
                }
            }
            appContext.startActivity(activityIntent)
        }

        return Result.STARTED
    }

    fun stopForRequest(context: Context, requestId: Int) {
        // Non-positive ids are ignored, the same as in dispatch.
        if (requestId <= 0) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(LOCK) {
            prefs.edit().remove(PREF_REQUEST_PREFIX + requestId).apply()
        }

        val serviceIntent = Intent(appContext, OperatorTopupRingingService::class.java).apply {
            action = "operator_topup_ringing_stop"
            putExtra("operator_topup_request_id", requestId)
        }
        // If delivering the stop action throws, the service is stopped outright instead.
        runCatching { appContext.startService(serviceIntent) }
            .onFailure {
                runCatching { appContext.stopService(Intent(appContext, OperatorTopupRingingService::class.java)) }
            }
        OperatorTopupIncomingActivity.dismissIfOpen(appContext, requestId)
    }

    private fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = am.runningAppProcesses ?: return false
        // The app's own process is the one named after the package; a null list or no match counts
        // as not foreground.
        val self = processes.firstOrNull { it.processName == context.packageName }
        return self != null && self.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * Tries Instant, then OffsetDateTime, then ZonedDateTime parsing in turn and returns the first
     * result that succeeds; null, blank, or text that none of them accepts gives null.
     */
    private fun parseIsoToEpochMs(raw: String?): Long? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null

        // runCatching is inline, so this return leaves parseIsoToEpochMs directly on success, and
        // a failure falls through to the next format.
        runCatching { return Instant.parse(trimmed).toEpochMilli() }
        runCatching { return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }
        runCatching { return ZonedDateTime.parse(trimmed).toInstant().toEpochMilli() }
        return null
    }
}
