/*
 * Keeps a location-type foreground service running while the courier is online and passes readings
 * from the shared CourierLocationEngine to CourierMobileApi.uploadLocationPoints. Callers use
 * start and stop; start passes the user id, the shift's lastOnlineAt and the active-jobs flag as
 * intent extras. Each onStartCommand checks the user again, resets the upload spacing when the
 * user or shift is new, posts the notification, updates the engine's delivery flag and acquires
 * the engine with upload as its callback. upload filters readings and hands the network call to a
 * single-thread executor. onDestroy releases the engine and shuts that executor down.
 */
package com.selnenix.vl

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selnenix.vl.courier.location.CourierLocationEngine
import com.selnenix.vl.courier.location.CourierLocationState
import com.selnenix.vl.courier.location.CourierLocationUploadPolicy
import java.time.Instant
import java.util.concurrent.Executors

/**
 * Foreground location service that runs while the courier is on the line: it holds
 * CourierLocationEngine and sends each fresh confirmed fix to the courier backend, at most once per
 * UPLOAD_INTERVAL_MS. A new lastOnlineAt (a new shift) starts the upload interval afresh.
 */
class CourierLineLocationService : Service() {

    private val engine by lazy { CourierLocationEngine.get(this) }
    private val uploads = Executors.newSingleThreadExecutor()
    private var userId = 0
    private var shiftKey: String? = null
    private var lastUploadedAtMs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives 0, and any non-positive id stops the service at
        // once.
        val uid = intent?.getIntExtra(EXTRA_USER_ID, 0) ?: 0
        if (uid <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        val lastOnlineAt = intent?.getStringExtra(EXTRA_LAST_ONLINE_AT)
        // With the same user and the same lastOnlineAt the last upload time is kept, so a repeated
        // start within 15 s sends nothing new. A new shift sets it to 0, so the next fresh
        // confirmed reading goes out immediately.
        if (uid != userId || lastOnlineAt != shiftKey) lastUploadedAtMs = 0L
        userId = uid
        shiftKey = lastOnlineAt
        // A service launched with startForegroundService must call startForeground soon
        // afterwards, so this runs on every start command before the engine calls.
        startForegroundCompat()
        // A missing extra counts as no active jobs.
        engine.setActiveDelivery(intent?.getBooleanExtra(EXTRA_HAS_ACTIVE_JOBS, false) == true, this)
        engine.acquire(this) { state -> upload(state) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        engine.release(this)
        uploads.shutdown()
        super.onDestroy()
    }

    private fun upload(state: CourierLocationState) {
        // Only a confirmed reading is sent; a state without one is ignored.
        val fix = state.confirmed ?: return
        val now = System.currentTimeMillis()
        if (!CourierLocationUploadPolicy.isFresh(fix.recordedAtMs, now)) return
        // Spacing is measured on the readings' own timestamps, not the wall clock. After an upload
        // at 100 000 ms, a reading at 110 000 is skipped and one at 116 000 is sent.
        if (fix.recordedAtMs - lastUploadedAtMs < UPLOAD_INTERVAL_MS) return
        // Recorded before the network call, so a reading whose upload fails is not sent again.
        lastUploadedAtMs = fix.recordedAtMs
        // A capacity outside 0..100, such as Integer.MIN_VALUE from an unsupported property, is
        // sent as null.
        val battery = (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        val point = CourierLocationPointPayload(
            lat = fix.lat,
            lng = fix.lng,
            accuracyM = fix.accuracyM,
            speedMps = fix.speedMps,
            bearingDeg = fix.bearingDeg,
            batteryPercent = battery,
            recordedAt = Instant.ofEpochMilli(fix.recordedAtMs).toString(),
        )
        // userId is copied so the queued task keeps this reading's user even if a later start
        // command changes the field.
        val uid = userId
        // runCatching drops any error, including CourierMobileApiHttpException, so one failed
        // upload does not stop later ones from running on the same thread.
        uploads.execute { runCatching { CourierMobileApi.uploadLocationPoints(uid, listOf(point)) } }
    }

    private fun startForegroundCompat() {
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating a channel that already exists
        // leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Курьер на линии", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Вы на линии")
            .setContentText("Передаём ваше местоположение, пока вы принимаете заказы")
            .setOngoing(true)
            .build()
        // The foreground service type argument exists only from API 29; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "courier_line_location"
        private const val NOTIFICATION_ID = 4108
        private const val UPLOAD_INTERVAL_MS = 15_000L
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_LAST_ONLINE_AT = "last_online_at"
        private const val EXTRA_HAS_ACTIVE_JOBS = "has_active_jobs"

        /**
         * Returns without starting the service for a non-positive id, so onStartCommand's own
         * check is a second guard.
         */
        fun start(context: Context, userId: Int, lastOnlineAt: String?, hasActiveJobs: Boolean = false) {
            if (userId <= 0) return
            val intent = Intent(context, CourierLineLocationService::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_LAST_ONLINE_AT, lastOnlineAt)
                .putExtra(EXTRA_HAS_ACTIVE_JOBS, hasActiveJobs)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService leads to onDestroy, which releases the engine.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CourierLineLocationService::class.java))
        }
    }
}
