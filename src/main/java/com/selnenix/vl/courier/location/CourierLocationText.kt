/*
 * Builds a Russian status line from the state's quality, adding the confirmed fix's age in whole
 * seconds (truncated) against the device's elapsed-realtime clock.
 */
package com.selnenix.vl.courier.location

import android.os.SystemClock

object CourierLocationText {
    fun describe(state: CourierLocationState): String {
        val label = when (state.quality) {
            LocationQuality.RELIABLE -> "Позиция подтверждена"
            LocationQuality.UNCERTAIN -> "Позиция уточняется"
            LocationQuality.STALE -> "Позиция устарела"
            LocationQuality.UNAVAILABLE -> "Позиция недоступна"
        }
        val age = state.ageMs(SystemClock.elapsedRealtime())?.let { " · ${it / 1_000} с назад" }.orEmpty()
        return "$label$age"
    }
}
