/*
 * Tracks a hold-to-confirm gesture that goes from idle, to holding with progress toward a target
 * status, to confirming.
 */
package com.selnenix.vl.courier

/** Hold-to-confirm interaction state. */
sealed class HoldState {
    object Idle : HoldState()

    data class Holding(
        val targetStatus: String,
        val fraction: Float,
        val secondsLeft: Int,
    ) : HoldState()

    object Confirming : HoldState()
}
