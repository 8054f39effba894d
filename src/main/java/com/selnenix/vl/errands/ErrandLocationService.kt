package com.selnenix.vl.errands

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selnenix.vl.PushNotifications
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.Instant
import java.util.concurrent.Executors

/**
 * Foreground service that shares the courier's location for one active errand: each fix of the
 * GPS and network providers is sent to the errand's live location until stop() or another errand
 * takes its place.
 */
class ErrandLocationService : Service() {

    private val sender = Executors.newSingleThreadExecutor()
    private var errandId = 0
    private var listener: LocationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getIntExtra(EXTRA_ERRAND_ID, 0) ?: 0
        if (id <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        val code = intent?.getStringExtra(EXTRA_PUBLIC_CODE).orEmpty()
        PushNotifications.ensureDefaultChannel(this)
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, PushNotifications.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Поручение $code")
                .setContentText("Заказчик видит, где вы находитесь")
                .setOngoing(true)
                .build(),
        )
        ErrandsApi.syncSignedAuth(AuthRepositoryImpl(this))
        if (id != errandId || listener == null) {
            errandId = id
            listen()
        }
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun listen() {
        stopListening()
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without a location permission there is nothing to share.
        if (!fine && !coarse) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val l = LocationListener { send(it) }
        listener = l
        listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { fine }, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            .forEach { manager.requestLocationUpdates(it, INTERVAL_MS, MIN_DISTANCE_M, l, Looper.getMainLooper()) }
    }

    private fun send(location: Location) {
        val id = errandId
        val battery = (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        val payload = ErrandLocationPayload(
            lat = location.latitude,
            lng = location.longitude,
            accuracyM = location.accuracy.toDouble().takeIf { location.hasAccuracy() },
            speedMps = location.speed.toDouble().takeIf { location.hasSpeed() },
            bearingDeg = location.bearing.toDouble().takeIf { location.hasBearing() },
            batteryPercent = battery,
            recordedAt = Instant.ofEpochMilli(location.time).toString(),
        )
        // A failed upload is dropped; the next fix is sent anew.
        sender.execute { runCatching { ErrandsApi.sendLocation(id, payload) } }
    }

    private fun stopListening() {
        listener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        listener = null
    }

    override fun onDestroy() {
        stopListening()
        sender.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ERRAND_ID = "errand_location_errand_id"
        private const val EXTRA_PUBLIC_CODE = "errand_location_public_code"
        private const val NOTIFICATION_ID = 76_001
        private const val INTERVAL_MS = 10_000L
        private const val MIN_DISTANCE_M = 10f

        fun start(context: Context, errandId: Int, publicCode: String) {
            val intent = Intent(context, ErrandLocationService::class.java)
                .putExtra(EXTRA_ERRAND_ID, errandId)
                .putExtra(EXTRA_PUBLIC_CODE, publicCode)
            // A start refused in the background leaves the errand without live location.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ErrandLocationService::class.java))
        }
    }
}
