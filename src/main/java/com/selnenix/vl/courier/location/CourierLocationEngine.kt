/*
 * Keeps a location subscription running while any owner holds the engine, passes each fix through
 * a quality filter, and pushes the result to a StateFlow and to each owner's callback. acquire
 * starts the subscription and a 5-second ticker on the main looper, and release by the last owner
 * tears both down. configure asks the provider policy for a source and an interval, and subscribes
 * again only when one of them changes. A generation counter makes callbacks from replaced
 * subscriptions drop their fixes. A one-shot network probe runs beside non-network sources, and
 * its fix serves as a cross-check in receive.
 */
package com.selnenix.vl.courier.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Основной источник выбирает CourierLocationProviderPolicy: Fused либо GNSS/Network
// через системный LocationManager. Network также запрашивается разовым контрольным
// определением, которое проверяется на свежесть и точность и сравнивается с основным источником.
class CourierLocationEngine private constructor(context: Context) {
    /**
     * One entry in the bounded diagnostics log; anomalies is the running anomaly count at the
     * moment of recording, and ageMs and accuracyM are null for source-change entries.
     */
    data class Diagnostic(
        val source: String,
        val ageMs: Long?,
        val accuracyM: Double?,
        val reason: String,
        val anomalies: Int,
    )

    /**
     * continuous counts the live continuous registrations (0 to 2), and probing is true while a
     * one-shot network request is pending.
     */
    internal data class SubscriptionSnapshot(
        val consumers: Int,
        val primary: LocationSource?,
        val continuous: Int,
        val probing: Boolean,
    )

    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val filter = CourierLocationQuality()
    private val mutableState = MutableStateFlow(CourierLocationState())
    val state: StateFlow<CourierLocationState> = mutableState.asStateFlow()

    /**
     * Keyed by owner, so acquiring again with the same owner replaces its callback rather than
     * adding a second; the linked map keeps callback order stable.
     */
    private val consumers = linkedMapOf<Any, (CourierLocationState) -> Unit>()
    /**
     * While non-empty, the interval policy is told a delivery is active.
     */
    private val deliveryOwners = mutableSetOf<Any>()

    private var fused: FusedLocationProviderClient? = null
    private var fusedCallback: LocationCallback? = null
    private var systemListener: LocationListener? = null
    private var probeListener: LocationListener? = null
    /**
     * Bumped by stopPrimary; each subscription captures the value at creation, so callbacks
     * arriving after a replacement compare unequal and are ignored.
     */
    private var generation = 0
    /**
     * Set when fused updates go stale or the request fails; passed to the policy on every
     * configure.
     */
    private var fusedFailed = false
    /**
     * Set when GPS goes stale; while true, configure reports GPS as disabled, until the 120-second
     * retry in the ticker clears it.
     */
    private var gpsSilent = false
    private var lastGpsRetryAt = 0L
    private var primary: LocationSource? = null
    private var interval = 0L
    /**
     * Starts a full minute in the past so the first tick's 60-second check and probeNetwork's
     * 30-second guard both pass even just after boot.
     */
    private var lastProbeAt = -60_000L
    private var lastPrimaryAt = 0L
    private var lastPrimary: CourierFix? = null
    private var alternative: CourierFix? = null
    /**
     * Last accepted fix that counted as movement; lastMovementAt gives the policy its stationary
     * time.
     */
    private var movementAnchor: CourierFix? = null
    private var lastMovementAt = 0L
    private var anomalies = 0
    private val diagnostics = ArrayDeque<Diagnostic>()

    /**
     * Returns a copy taken under the same lock record uses, so callers never see later additions.
     */
    fun diagnosticSnapshot(): List<Diagnostic> = synchronized(diagnostics) { diagnostics.toList() }

    internal fun subscriptionSnapshot() = SubscriptionSnapshot(
        consumers = consumers.size,
        primary = primary,
        continuous = (if (fusedCallback != null) 1 else 0) + (if (systemListener != null) 1 else 0),
        probing = probeListener != null,
    )

    /**
     * Must run on the main looper. Only the first owner, with nothing subscribed, starts configure
     * and the ticker; removing callbacks before posting keeps a single ticker chain. Every caller
     * immediately gets the current filter snapshot.
     */
    fun acquire(owner: Any, callback: (CourierLocationState) -> Unit = {}) {
        check(Looper.myLooper() == Looper.getMainLooper())
        consumers[owner] = callback
        if (consumers.size == 1 && primary == null) {
            lastMovementAt = SystemClock.elapsedRealtime()
            configure()
            handler.removeCallbacks(ticker)
            handler.post(ticker)
        }
        callback(snapshot())
    }

    /**
     * When the last owner leaves, the "stopped" state is published after consumers is empty, so
     * only the StateFlow sees it.
     */
    fun release(owner: Any) {
        check(Looper.myLooper() == Looper.getMainLooper())
        consumers.remove(owner)
        deliveryOwners.remove(owner)
        if (consumers.isEmpty()) {
            handler.removeCallbacks(ticker)
            stopPrimary()
            stopProbe()
            deliveryOwners.clear()
            publish(filter.unavailable(
                SystemClock.elapsedRealtime(),
                "stopped",
            ))
        }
    }

    /**
     * Re-runs configure so the interval changes at once; with no consumers, only the owner set
     * changes and takes effect at the next acquire.
     */
    fun setActiveDelivery(active: Boolean, owner: Any = "courier-shift") {
        if (active) deliveryOwners += owner else deliveryOwners -= owner
        if (consumers.isNotEmpty()) configure()
    }

    fun snapshot(): CourierLocationState = filter.snapshot(SystemClock.elapsedRealtime())

    /**
     * Returns the confirmed fix only when the current quality is RELIABLE, otherwise null.
     */
    fun reliableFix(): CourierFix? =
        snapshot().takeIf { it.quality == LocationQuality.RELIABLE }?.confirmed

    /**
     * Runs every 5 seconds while owners exist. It checks permission, detects a silent source,
     * schedules probes and GPS retries, and republishes so state ages stay current.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (consumers.isEmpty()) return
            val now = SystemClock.elapsedRealtime()
            if (!hasPermission()) {
                stopPrimary()
                stopProbe()
                publish(filter.unavailable(now, "permission"))
            } else {
                // The stale window is twice the interval but never under 45 seconds: a 10-second
                // interval gives 45,000 ms, a 30-second one gives 60,000 ms.
                val staleAfter = maxOf(45_000L, interval * 2L)
                if (primary != null && now - lastPrimaryAt > staleAfter) {
                    // The flag reaches the policy in the configure call just below, which may then
                    // pick a different source.
                    if (primary == LocationSource.FUSED) fusedFailed = true
                    else if (primary == LocationSource.GPS) gpsSilent = true
                    publish(filter.unavailable(now, "no_signal"))
                }
                configure()
                // A cross-check probe at most once a minute, only while the primary is not NETWORK
                // itself.
                if (primary != LocationSource.NETWORK && now - lastProbeAt >= 60_000L) probeNetwork()
                // While falling back to NETWORK because GPS went silent, GPS is offered to the
                // policy again every 120 seconds: clearing the flag and calling configure lets it
                // be chosen.
                if (primary == LocationSource.NETWORK &&
                    gpsSilent &&
                    now - lastGpsRetryAt >= 120_000L
                ) {
                    gpsSilent = false
                    lastGpsRetryAt = now
                    configure()
                }
                publish(snapshot())
            }
            handler.postDelayed(this, 5_000L)
        }
    }

    private fun hasPermission() =
        finePermission() ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun finePermission() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Stops and re-registers the primary subscription only when the policy's source or interval
     * differs from the current one; otherwise the existing registration is left alone.
     */
    @SuppressLint("MissingPermission")
    private fun configure() {
        if (!hasPermission()) return
        val now = SystemClock.elapsedRealtime()
        val fusedAvailable = runCatching {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(app) == ConnectionResult.SUCCESS
        }.getOrDefault(false)
        val gpsEnabled = !gpsSilent &&
            runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                .getOrDefault(false)
        val nextPrimary = CourierLocationProviderPolicy.primary(
            playServices = fusedAvailable,
            fusedFailed = fusedFailed,
            fine = finePermission(),
            gpsEnabled = gpsEnabled,
        )
        val nextInterval = CourierLocationProviderPolicy.interval(
            activeDelivery = deliveryOwners.isNotEmpty(),
            stationaryMs = now - lastMovementAt,
            reliable = snapshot().quality == LocationQuality.RELIABLE,
        )
        // An unchanged source and interval keep the current registration, so repeated calls from
        // the ticker and receive are cheap.
        if (primary == nextPrimary && interval == nextInterval) return

        val previous = primary
        stopPrimary()
        // With NETWORK as primary, a pending network probe would only duplicate it.
        if (nextPrimary == LocationSource.NETWORK) stopProbe()
        primary = nextPrimary
        // A shorter interval gets a full stale window of its own, measured from the new request.
        if (nextInterval < interval) lastPrimaryAt = now
        interval = nextInterval
        // A new source restarts the stale window and is logged with null age and accuracy.
        if (previous != nextPrimary) {
            lastPrimaryAt = now
            record(nextPrimary.name, null, null, "source_changed")
        }
        // Captured after stopPrimary has bumped generation, so only this registration's callbacks
        // match it.
        val token = generation
        try {
            if (nextPrimary == LocationSource.FUSED) {
                val client = fused ?: LocationServices.getFusedLocationProviderClient(app)
                    .also { fused = it }
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // Batched locations are fed oldest first, so lastPrimary ends as the
                        // newest one.
                        if (generation == token && consumers.isNotEmpty()) {
                            result.locations
                                .sortedBy { it.elapsedRealtimeNanos }
                                .forEach { receive(it, nextPrimary) }
                        }
                    }
                }
                fusedCallback = callback
                val request = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    interval,
                )
                    .setMinUpdateIntervalMillis(interval / 2)
                    .setMaxUpdateAgeMillis(0L)
                    .setMinUpdateDistanceMeters(0f)
                    .setWaitForAccurateLocation(true)
                    .build()
                // An asynchronous failure marks fused as failed and reconfigures, but only if this
                // registration is still current and someone is listening.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnFailureListener {
                        if (generation == token && consumers.isNotEmpty()) {
                            fusedFailed = true
                            configure()
                        }
                    }
            } else {
                val provider = if (nextPrimary == LocationSource.GPS) {
                    LocationManager.GPS_PROVIDER
                } else LocationManager.NETWORK_PROVIDER
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (generation == token && consumers.isNotEmpty()) {
                            receive(location, nextPrimary)
                        }
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderDisabled(provider: String) {
                        // Disabling the provider triggers configure, which re-reads the provider
                        // state and may switch source.
                        if (generation == token) configure()
                    }
                }
                systemListener = listener
                manager.requestLocationUpdates(
                    provider,
                    interval,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            }
        } catch (_: Exception) {
            // A synchronous fused failure retries with fusedFailed set; other providers report
            // "provider_unavailable".
            if (nextPrimary == LocationSource.FUSED) {
                fusedFailed = true
                configure()
            } else publish(filter.unavailable(now, "provider_unavailable"))
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopPrimary() {
        // Bumping generation first makes any callback still queued for the old registration ignore
        // its fix.
        generation++
        fusedCallback?.let { callback ->
            runCatching { fused?.removeLocationUpdates(callback) }
        }
        systemListener?.let { listener ->
            runCatching { manager.removeUpdates(listener) }
        }
        fusedCallback = null
        systemListener = null
        // Clearing primary makes the next configure see a change and subscribe again.
        primary = null
    }

    /**
     * Asks the network provider once for a fix, used only as a cross-check.
     */
    @SuppressLint("MissingPermission")
    private fun probeNetwork() {
        val now = SystemClock.elapsedRealtime()
        if (probeListener != null || primary == LocationSource.NETWORK) return
        if (now - lastProbeAt < 30_000L || !hasPermission()) return
        // Stamped before the provider check, so a disabled network provider is also not retried
        // for another 30 seconds.
        lastProbeAt = now
        if (!runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
                .getOrDefault(false)
        ) return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Identity check ignores deliveries to a listener that stopProbe has already
                // dropped.
                if (probeListener === this) {
                    stopProbe()
                    val fix = location.toFix(LocationSource.NETWORK)
                    val at = SystemClock.elapsedRealtime()
                    // A null reason means the fix passed validation against the looser
                    // alternative-accuracy limit.
                    if (filter.invalidReason(
                            fix,
                            at,
                            filter.policy.maxAlternativeAccuracyM,
                        ) == null
                    ) {
                        alternative = fix
                        // The probe fix is compared with the latest primary fix; a conflict bumps
                        // the anomaly count, is logged and published.
                        lastPrimary?.let { current ->
                            filter.compareAlternative(current, fix, at)?.let { conflict ->
                                anomalies++
                                record(fix.source.name, at - fix.elapsedMs, fix.accuracyM, "source_conflict")
                                publish(conflict)
                            }
                        }
                    }
                }
            }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        probeListener = listener
        try {
            manager.requestSingleUpdate(
                LocationManager.NETWORK_PROVIDER,
                listener,
                Looper.getMainLooper(),
            )
            // The single request is abandoned after 15 seconds if no fix arrives.
            handler.postDelayed(probeTimeout, 15_000L)
        } catch (_: Exception) {
            stopProbe()
        }
    }

    private val probeTimeout = Runnable { stopProbe() }

    @SuppressLint("MissingPermission")
    private fun stopProbe() {
        handler.removeCallbacks(probeTimeout)
        probeListener?.let { listener ->
            runCatching { manager.removeUpdates(listener) }
        }
        probeListener = null
    }

    /**
     * Handles each primary fix: records it as the latest, evaluates it against the filter, tracks
     * movement, logs, publishes and reconfigures.
     */
    private fun receive(location: Location, source: LocationSource) {
        val at = SystemClock.elapsedRealtime()
        val fix = location.toFix(source)
        lastPrimaryAt = at
        lastPrimary = fix
        // While a probe is pending and nothing is confirmed yet, the fix is stored but not
        // evaluated, and "checking_sources" is published.
        if (probeListener != null &&
            filter.snapshot(at).confirmed == null
        ) {
            publish(filter.unavailable(at, "checking_sources"))
            return
        }
        val result = filter.evaluate(
            fix = fix,
            now = at,
            alternative = alternative.takeIf { fix.source != LocationSource.NETWORK },
        )
        if (result.accepted) {
            val previous = movementAnchor
            // Movement counts when the distance exceeds the larger of 30 m and the summed
            // accuracies, or speed reaches 1.5 m/s. Example: accuracies 10 and 25 give 35 m, so a
            // 40 m jump counts; missing accuracy counts as 0.
            if (previous == null ||
                CourierLocationQuality.distance(previous, fix) >
                maxOf(30.0, (previous.accuracyM ?: 0.0) + (fix.accuracyM ?: 0.0)) ||
                (fix.speedMps ?: 0.0) >= 1.5
            ) {
                movementAnchor = fix
                lastMovementAt = at
            }
        } else {
            anomalies++
            probeNetwork()
        }
        record(source.name, at - fix.elapsedMs, fix.accuracyM, result.reason)
        publish(result)
        // The interval depends on reliability and stationary time, both of which this fix may have
        // changed.
        configure()
    }

    /**
     * recordedAtMs subtracts the fix's age, clamped to zero, from wall-clock time; a fix 2,000 ms
     * old gets the wall time minus 2,000 ms.
     */
    private fun Location.toFix(source: LocationSource): CourierFix {
        val fixMs = elapsedRealtimeNanos / 1_000_000L
        val age = (SystemClock.elapsedRealtime() - fixMs).coerceAtLeast(0L)
        return CourierFix(
            lat = latitude,
            lng = longitude,
            accuracyM = if (hasAccuracy()) accuracy.toDouble() else null,
            elapsedMs = fixMs,
            recordedAtMs = System.currentTimeMillis() - age,
            source = source,
            speedMps = if (hasSpeed()) speed.toDouble() else null,
            bearingDeg = if (hasBearing()) bearing.toDouble() else null,
            mock = if (Build.VERSION.SDK_INT >= 31) isMock else isFromMockProvider,
        )
    }

    /**
     * The StateFlow always holds accepted=false while callbacks get the value as given; iterating
     * a copy lets callbacks acquire or release during delivery.
     */
    private fun publish(value: CourierLocationState) {
        mutableState.value = value.copy(accepted = false)
        consumers.values.toList().forEach { it(value) }
    }

    private fun record(
        source: String,
        age: Long?,
        accuracy: Double?,
        reason: String,
    ) {
        // Keeps only the newest 100 entries, dropping from the front.
        synchronized(diagnostics) {
            diagnostics += Diagnostic(source, age, accuracy, reason, anomalies)
            while (diagnostics.size > 100) diagnostics.removeFirst()
        }
    }

    companion object {
        /**
         * Lazily created once under the companion lock; the engine holds only the application
         * context.
         */
        @Volatile private var instance: CourierLocationEngine? = null

        fun get(context: Context): CourierLocationEngine =
            instance ?: synchronized(this) {
                instance ?: CourierLocationEngine(context).also { instance = it }
            }
    }
}
