/*
 * Tracks the default network and publishes a raw and a damped usability flag as a StateFlow.
 * Platform callbacks are posted to a main-looper Handler, which keeps every change to the shared
 * network, capabilities and policy fields on one thread. Each callback updates the remembered
 * network and capabilities and feeds one sample to ConnectionStability. A single delayed settle
 * runnable is then rescheduled for the policy's deadline, so the damped flag changes only once the
 * new state has lasted. One instance per process is handed out by get.
 */
package com.selnenix.vl.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Watches the default network and publishes whether it is actually usable.
 *
 * A network counts as usable only when it has internet access and is validated
 * (`NET_CAPABILITY_VALIDATED`), which comes from Android's own captive-portal detection and
 * needs no request of ours.
 *
 * The damping logic lives in [ConnectionStability]; this class only feeds it and reports.
 */
class ConnectionMonitor private constructor(context: Context) {

    /**
     * getSystemService can return null; the safe calls below then leave the monitor at its initial
     * state with no callbacks registered.
     */
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    private var defaultNetwork: Network? = manager?.activeNetwork
    private var capabilities: NetworkCapabilities? =
        defaultNetwork?.let { manager?.getNetworkCapabilities(it) }

    private val policy = ConnectionStability(validated(capabilities))
    /**
     * The policy starts with offline false, so the first published state never shows the banner,
     * even when the network is already unusable.
     */
    private val mutable = MutableStateFlow(ConnectionState(policy.available, false))
    val state: StateFlow<ConnectionState> = mutable

    private val settle = Runnable {
        policy.settle(SystemClock.elapsedRealtime())
        publish()
        scheduleSettle()
    }

    init {
        manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    if (defaultNetwork != network) {
                        defaultNetwork = network
                        // The new network's capabilities are not known yet, so it samples as
                        // unusable until onCapabilitiesChanged arrives; with the 3000 ms loss
                        // delay, a switch whose validated capabilities come 200 ms later clears
                        // the deadline and never reaches offline.
                        capabilities = null
                        sample()
                    }
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    if (defaultNetwork == network) {
                        defaultNetwork = null
                        capabilities = null
                        sample()
                    }
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                handler.post {
                    if (defaultNetwork == network) {
                        capabilities = caps
                        sample()
                    }
                }
            }
        })
        // Samples the constructor's snapshot, so an initially unusable network starts its loss
        // deadline.
        handler.post { sample() }
    }

    private fun sample() {
        policy.sample(defaultNetwork != null && validated(capabilities), SystemClock.elapsedRealtime())
        scheduleSettle()
        publish()
    }

    private fun scheduleSettle() {
        handler.removeCallbacks(settle)
        val deadline = policy.deadline ?: return
        // A deadline that is already due gives a zero or negative delay, raised to 1 ms.
        handler.postDelayed(settle, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
    }

    private fun publish() {
        // ConnectionState is a data class, so assigning an equal value emits nothing to
        // collectors.
        mutable.value = ConnectionState(policy.available, policy.offline)
    }

    private fun validated(caps: NetworkCapabilities?): Boolean =
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    companion object {
        @Volatile private var instance: ConnectionMonitor? = null

        /** The one monitor for the process. */
        fun get(context: Context): ConnectionMonitor =
            instance ?: synchronized(this) {
                // Keeping applicationContext stops the process-wide instance from holding the
                // Activity that asked first.
                instance ?: ConnectionMonitor(context.applicationContext).also { instance = it }
            }
    }
}
