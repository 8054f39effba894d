/*
 * Waits for one location fix that passes an accuracy and age check and resumes the suspended
 * coroutine with it. The listener unregisters itself from the location manager before resuming, so
 * no further fixes reach it.
 */
package com.selnenix.vl.accountaccess

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LocationResultListener(
    private val continuation: CancellableContinuation<Location>,
    private val manager: LocationManager,
) : LocationListener {
    // Accepts only fixes accurate to 100 m and at most two minutes old
    override fun onLocationChanged(location: Location) {
        // The isActive check keeps a cancelled or already resumed continuation from being resumed
        // again.
        if (continuation.isActive && location.hasAccuracy() && location.accuracy <= 100f) {
            val age = System.currentTimeMillis() - location.time
            // The range is 0 to 120000 ms inclusive, so a fix whose time lies ahead of the system
            // clock is rejected too.
            if (age in 0L..<120_001L) {
                manager.removeUpdates(this)
                continuation.resume(location)
            }
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
