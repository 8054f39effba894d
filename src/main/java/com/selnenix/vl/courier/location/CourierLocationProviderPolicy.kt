/*
 * Chooses which location source to use and how often to request updates.
 */
package com.selnenix.vl.courier.location

object CourierLocationProviderPolicy {
    fun primary(playServices: Boolean, fusedFailed: Boolean, fine: Boolean, gpsEnabled: Boolean): LocationSource =
        if (playServices && !fusedFailed) LocationSource.FUSED
        else if (fine && gpsEnabled) LocationSource.GPS else LocationSource.NETWORK
    /**
     * An unreliable fix outranks everything else: if stationary for 200 s, unreliable gives 5 s
     * and reliable gives 60 s.
     */
    fun interval(activeDelivery: Boolean, stationaryMs: Long, reliable: Boolean): Long = when {
        !reliable -> 5_000L
        stationaryMs >= 180_000L -> 60_000L
        activeDelivery -> 7_500L
        else -> 20_000L
    }
}
