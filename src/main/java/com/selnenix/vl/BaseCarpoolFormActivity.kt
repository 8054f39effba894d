/*
 * Gives carpool form screens a default time 30 minutes from now, rounded up to the next ten-minute
 * mark.
 */
package com.selnenix.vl

import androidx.appcompat.app.AppCompatActivity
import java.time.LocalTime

abstract class BaseCarpoolFormActivity : AppCompatActivity() {
    protected fun defaultRoundedTime(): LocalTime {
        val raw = LocalTime.now().plusMinutes(30)
        // For example, minute 43 rounds to 50, and minute 55 rounds to 60, which moves to the next
        // hour.
        val roundedMinute = ((raw.minute + 9) / 10) * 10
        val adjusted = if (roundedMinute >= 60) {
            raw.plusHours(1).withMinute(0)
        } else {
            raw.withMinute(roundedMinute)
        }
        return adjusted.withSecond(0).withNano(0)
    }
}
