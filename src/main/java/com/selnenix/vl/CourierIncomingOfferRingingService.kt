/*
 * Runs a foreground service that rings and vibrates for an incoming courier offer until a stop
 * action arrives, the service is destroyed, or the offer deadline passes. onStartCommand reads the
 * intent extras and builds a call-style notification whose tap, full-screen, accept and decline
 * targets carry the offer data. It then promotes the service to the foreground, starts looping
 * sound and vibration, and posts a delayed stop. The player, the vibrator and the pending stop
 * task are shared state; stopRinging clears all three before each new ring and on every stop path,
 * so a repeated start replaces the earlier alert instead of stacking it.
 */
package com.selnenix.vl

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime

class CourierIncomingOfferRingingService : Service() {

    /**
     * Handler on the main looper, so the timed stop runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Pending auto-stop task, kept so that a later start or stop can cancel it before it fires.
     */
    private var stopRunnable: Runnable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent counts as a start, but the null check below then ends the call without
        // ringing.
        val action = intent?.action ?: ACTION_START
        // Sound, vibration and the pending timer are released before the notification is removed
        // and the service ends.
        if (action == ACTION_STOP) {
            stopRinging()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        if (intent == null) return START_NOT_STICKY

        // A missing id reads as 0 and a negative id is clamped to 0, so either one ends the
        // service before any notification is built.
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        if (requestId <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The timeout defaults to 60 seconds and is clamped, so 5 becomes 15 and 900 becomes 300.
        val timeoutSeconds = intent.getIntExtra(EXTRA_OFFER_TIMEOUT_SECONDS, 60).coerceIn(15, 300)
        // Blank strings become null, so the fallbacks below and the optional-extra checks treat
        // them as absent.
        val offerExpiresAt = intent.getStringExtra(EXTRA_OFFER_EXPIRES_AT)?.trim()?.ifBlank { null }
        val title = intent.getStringExtra(EXTRA_TITLE)?.trim()?.ifBlank { null }
            ?: getString(R.string.courier_incoming_offer_title)
        val body = intent.getStringExtra(EXTRA_BODY)?.trim()?.ifBlank { null }
            ?: getString(R.string.courier_incoming_offer_subtitle_fallback, requestId)
        // The default id comes from the request, so request 42 gives 70042 and separate requests
        // get separate notifications unless the caller passes an id.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 70000 + requestId)
        val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID)?.trim()?.ifBlank { null }
        val receiptToken = intent.getStringExtra(EXTRA_RECEIPT_TOKEN)?.trim()?.ifBlank { null }

        PushNotifications.ensureDefaultChannel(this)
        val notification = buildIncomingNotification(
            requestId = requestId,
            notificationId = notificationId,
            title = title,
            body = body,
            timeoutSeconds = timeoutSeconds,
            offerExpiresAt = offerExpiresAt,
            deliveryId = deliveryId,
            receiptToken = receiptToken,
        )
        // The offer notification is posted as the foreground notification before sound starts, and
        // the deadline is scheduled from the same extras.
        startForeground(notificationId, notification)
        startRinging()
        scheduleStop(resolveDeadlineMs(offerExpiresAt, timeoutSeconds))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    /**
     * The notification is ongoing and not auto-cancelled, so it stays until the service removes it
     * with stopForeground.
     */
    private fun buildIncomingNotification(
        requestId: Int,
        notificationId: Int,
        title: String,
        body: String,
        timeoutSeconds: Int,
        offerExpiresAt: String?,
        deliveryId: String?,
        receiptToken: String?,
    ): Notification {
        // The activity receives every value the service got, so it can show the same offer;
        // optional extras are left out when blank.
        val contentIntent = Intent(this, CourierIncomingOfferActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_REQUEST_ID, requestId)
            putExtra(EXTRA_OFFER_TIMEOUT_SECONDS, timeoutSeconds)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            offerExpiresAt?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_OFFER_EXPIRES_AT, it) }
            deliveryId?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_DELIVERY_ID, it) }
            receiptToken?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_RECEIPT_TOKEN, it) }
        }
        // The request id serves as the request code, so each offer has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same offer arrives again.
        val contentPending = PendingIntent.getActivity(
            this,
            requestId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val acceptIntent = Intent(this, CourierOfferActionReceiver::class.java).apply {
            putExtra("courier_offer_action", "accept")
            putExtra("courier_offer_request_id", requestId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        val declineIntent = Intent(this, CourierOfferActionReceiver::class.java).apply {
            putExtra("courier_offer_action", "decline")
            putExtra("courier_offer_request_id", requestId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        // Request codes 10×id+1 and 10×id+2 keep accept and decline apart, so request 42 gives 421
        // and 422.
        val acceptPending = PendingIntent.getBroadcast(
            this,
            requestId * 10 + 1,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declinePending = PendingIntent.getBroadcast(
            this,
            requestId * 10 + 2,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // One content intent serves both the tap and the full-screen launch.
        return NotificationCompat.Builder(this, "courier_offer")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentPending)
            .setFullScreenIntent(contentPending, true)
            .addAction(0, getString(R.string.courier_offer_accept), acceptPending)
            .addAction(0, getString(R.string.courier_offer_decline), declinePending)
            .build()
    }

    /**
     * Stopping first means a repeated start leaves no earlier player or vibration running; it also
     * clears the stop task, which the caller then schedules again.
     */
    private fun startRinging() {
        stopRinging()
        // Falls back to the default notification sound when no ringtone is set; if both are null,
        // only vibration runs.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (uri != null) {
            val player = MediaPlayer()
            // mediaPlayer is assigned only after apply completes, so any failure in setup or
            // playback leaves it null and releases the player.
            runCatching {
                mediaPlayer = player.apply {
                    setDataSource(applicationContext, uri)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    isLooping = true
                    prepare()
                    start()
                }
            }.onFailure { runCatching { player.release() } }
        }

        vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        // The first value is the start delay, followed by 400 ms on, 250 ms off and 400 ms on;
        // repeat index 0 loops the whole pattern until it is cancelled.
        val pattern = longArrayOf(0, 400, 250, 400)
        val effectReady = vibrator?.hasVibrator() == true
        if (effectReady) {
            // API 26 and later use VibrationEffect, while older releases use the deprecated array
            // overload with the same pattern and repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        }
    }

    /**
     * Can be called repeatedly: each resource is released, any errors are swallowed, and each
     * field is reset to null.
     */
    private fun stopRinging() {
        stopRunnable?.let { handler.removeCallbacks(it) }
        stopRunnable = null
        runCatching { vibrator?.cancel() }
        vibrator = null
        runCatching {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = null
    }

    private fun scheduleStop(deadlineMs: Long) {
        stopRunnable?.let { handler.removeCallbacks(it) }
        // A deadline already in the past clamps to zero, so an expired offer still rings for the
        // grace period before it stops.
        val delay = (deadlineMs - System.currentTimeMillis()).coerceAtLeast(0L)
        val runnable = Runnable {
            stopRinging()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Adds an 800 ms grace, so a deadline 10 s away stops the ringing after 10.8 s.
        handler.postDelayed(runnable, delay + 800L)
        stopRunnable = runnable
    }

    /**
     * An explicit expiry time takes priority over the timeout; with no expiry and a 60-second
     * timeout, the deadline is now plus 60000 ms.
     */
    private fun resolveDeadlineMs(offerExpiresAt: String?, timeoutSeconds: Int): Long {
        val expiresMs = parseIsoToEpochMs(offerExpiresAt)
        if (expiresMs != null) return expiresMs
        // The 1000L literal keeps the multiplication in Long arithmetic.
        return System.currentTimeMillis() + timeoutSeconds * 1000L
    }

    /**
     * Tries Instant, then OffsetDateTime, then ZonedDateTime, and takes the first that parses;
     * blank or unparseable input returns null, so the caller falls back to the timeout.
     */
    private fun parseIsoToEpochMs(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
    }

    /**
     * These keys are shared by the service, the activity's content intent and the incoming start
     * or stop intents, so renaming one breaks every sender and reader of that key.
     */
    companion object {
        const val ACTION_START = "courier_offer_ringing_start"
        const val ACTION_STOP = "courier_offer_ringing_stop"
        const val EXTRA_REQUEST_ID = "courier_request_id"
        const val EXTRA_OFFER_TIMEOUT_SECONDS = "courier_offer_timeout_seconds"
        const val EXTRA_OFFER_EXPIRES_AT = "courier_offer_expires_at"
        const val EXTRA_NOTIFICATION_ID = "courier_offer_notification_id"
        const val EXTRA_TITLE = "courier_offer_title"
        const val EXTRA_BODY = "courier_offer_body"
        const val EXTRA_DELIVERY_ID = "courier_push_delivery_id"
        const val EXTRA_RECEIPT_TOKEN = "courier_push_receipt_token"
    }
}
