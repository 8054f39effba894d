package com.selnenix.vl.errands

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.selnenix.vl.IncomingRinger
import com.selnenix.vl.PushNotifications
import com.selnenix.vl.R

/**
 * Foreground service that rings and vibrates for one incoming errand offer (push errand_new_offer)
 * until "errand_offer_ringing_stop" arrives or the offer runs out, with a full-screen notification
 * that opens ErrandIncomingOfferActivity.
 */
class ErrandIncomingOfferRingingService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val ringer = IncomingRinger(this)
    private val stopRunnable = Runnable { stopAll() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val errandId = intent?.getIntExtra(ErrandIncomingOfferActivity.EXTRA_ERRAND_ID, 0) ?: 0
        if (intent == null || intent.action == ACTION_STOP || errandId <= 0) {
            stopAll()
            return START_NOT_STICKY
        }
        val notificationId = intent.getIntExtra(ErrandIncomingOfferActivity.EXTRA_NOTIFICATION_ID, 75_000 + errandId)
        val title = intent.getStringExtra(ErrandIncomingOfferActivity.EXTRA_TITLE)?.trim()?.ifBlank { null } ?: "Поручение для вас"
        val body = intent.getStringExtra(ErrandIncomingOfferActivity.EXTRA_BODY)?.trim()?.ifBlank { null } ?: "Откройте, чтобы посмотреть поручение"
        // The screen gets the same extras the service got.
        val screen = Intent(intent).setClass(this, ErrandIncomingOfferActivity::class.java).setAction(null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(this, errandId, screen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        PushNotifications.ensureDefaultChannel(this)
        val notification = NotificationCompat.Builder(this, PushNotifications.COURIER_OFFER_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        startForeground(notificationId, notification)
        startRinging()
        val timeoutSeconds = intent.getIntExtra(ErrandIncomingOfferActivity.EXTRA_OFFER_TIMEOUT_SECONDS, 60).coerceIn(15, 300)
        val deadline = intent.getStringExtra(ErrandIncomingOfferActivity.EXTRA_OFFER_EXPIRES_AT)?.let(::parseIsoMs)
            ?: (System.currentTimeMillis() + timeoutSeconds * 1000L)
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, (deadline - System.currentTimeMillis()).coerceAtLeast(0L))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private fun stopAll() {
        stopRinging()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startRinging() = ringer.start()

    private fun stopRinging() {
        handler.removeCallbacks(stopRunnable)
        ringer.stop()
    }

    companion object {
        const val ACTION_START = "errand_offer_ringing_start"
        const val ACTION_STOP = "errand_offer_ringing_stop"
    }
}
