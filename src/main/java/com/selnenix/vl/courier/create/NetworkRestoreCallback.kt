/*
 * Tells the view model when the network comes back after a loss. A lost network, or one without
 * validated capability, sets the shared disconnected flag; the next validated update clears it
 * and, if the watch is active and five seconds have passed since the last notice, launches
 * onWizardNetworkRestored. The coroutine checks active again because disposal can happen before it
 * runs.
 */
package com.selnenix.vl.courier.create

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkRestoreCallback(
    private val disconnected: AtomicBoolean,
    private val active: AtomicBoolean,
    private val lastReconnect: AtomicLong,
    private val scope: CoroutineScope,
    private val vm: CourierCreateViewModel
) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        disconnected.set(true)
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        // Validated means the system has confirmed internet access, not only a link.
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (!hasInternet) {
            disconnected.set(true)
            return
        }
        // compareAndSet lets only one update use up each loss, and a validated update with no loss
        // before it does nothing; the flag is cleared even while the watch is inactive.
        if (!disconnected.compareAndSet(true, false) || !active.get()) return

        val now = SystemClock.elapsedRealtime()
        // Notify about a restored network at most once every 5 seconds.
        if (now - lastReconnect.get() < 5000L) return
        lastReconnect.set(now)
        scope.launch {
            if (active.get()) vm.onWizardNetworkRestored()
        }
    }
}
