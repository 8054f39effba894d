package com.selnenix.vl.connectivity

/**
 * Decides when connectivity is "real" and when the app should admit it.
 *
 * A loss is only reported once it has lasted [lossMs], a recovery once it has lasted
 * [recoveryMs]; a change back to the already reported state before the deadline cancels it.
 *
 * [available] is the raw usability of the default network. [offline] is the damped one shown in
 * the indicator.
 */
class ConnectionStability(
    initialAvailable: Boolean,
    private val lossMs: Long = 3_000L,
    private val recoveryMs: Long = 2_000L,
) {
    var available = initialAvailable
        private set
    private var pendingAvailable = initialAvailable
    var offline = false
        private set
    var deadline: Long? = null
        private set

    /** Feed one sample of the usability of the current default network. */
    fun sample(value: Boolean, now: Long) {
        if (value == available && deadline != null) {
            // Same value while a decision is already pending: nothing changes
            return
        }
        available = value
        // The reported state already matches the raw value, so any pending change is cancelled.
        if (offline == !value) {
            deadline = null
            return
        }
        if (deadline == null || value != pendingAvailable) {
            pendingAvailable = value
            // Example: with offline false, sample(false, 10_000) sets the deadline to 13_000, and
            // settle(13_000) then sets offline true.
            deadline = now + if (value) recoveryMs else lossMs
        }
    }

    /** Time passes: if the decision has matured, publish it. */
    fun settle(now: Long) {
        val expired = deadline ?: return
        if (now < expired) return
        // This uses the latest raw value, not pendingAvailable.
        offline = !available
        deadline = null
    }
}
