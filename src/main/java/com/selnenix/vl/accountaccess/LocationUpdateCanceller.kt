/*
 * When run, unregisters the given result listener so the location manager stops sending it
 * updates.
 */
package com.selnenix.vl.accountaccess

import android.location.LocationManager

internal class LocationUpdateCanceller(
    private val manager: LocationManager,
    private val listener: LocationResultListener,
) : Runnable {
    override fun run() {
        manager.removeUpdates(listener)
    }
}
