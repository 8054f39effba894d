/*
 * Asks for fine and coarse location permission through the given launcher, but only when the
 * capture utility reports it missing; the answer goes to the launcher's registered result
 * callback.
 */
package com.selnenix.vl.courier.rental.components

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

import com.selnenix.vl.courier.rental.RentalCaptureUtils

internal fun requestLocationPermission(
    context: Context,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    if (!RentalCaptureUtils.hasLocationPermission(context)) {
        locationPermission.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}
