/*
 * Stops the network-restore watch when the Compose effect leaves. It clears the shared active flag
 * first, so a notification already launched skips its call, then unregisters the callback.
 */
package com.selnenix.vl.courier.create

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.atomic.AtomicBoolean

class NetworkCallbackDisposer(
    private val active: AtomicBoolean,
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: NetworkRestoreCallback
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
        // Only a callback that was registered gets unregistered; runCatching absorbs the exception
        // from a manager that no longer knows it.
        if (registered) runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
