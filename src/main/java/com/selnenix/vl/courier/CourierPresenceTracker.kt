/*
 * Holds the active presence owner and its published profile in one versioned snapshot that
 * observers read through state. activate switches the owner and bumps the version. beginRead hands
 * out the current snapshot as a ticket, and finishRead publishes only if the owner and version are
 * still the same, so a slow read cannot overwrite newer data. changed publishes at once, and every
 * public method is synchronized.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierProfileDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CourierPresenceTracker {
    private val mutable = MutableStateFlow(
        CourierPresenceSnapshot(),
    )

    val state: StateFlow<CourierPresenceSnapshot> = mutable.asStateFlow()

    @Synchronized
    fun activate(owner: CourierPresenceOwner?) {
        // Re-activating the same owner keeps the version and profile, so nothing is emitted.
        if (mutable.value.owner == owner) return
        mutable.value = CourierPresenceSnapshot(owner, mutable.value.version + 1)
    }

    @Synchronized
    fun beginRead(owner: CourierPresenceOwner): CourierPresenceSnapshot? =
        mutable.value.takeIf { it.owner == owner }

    @Synchronized
    fun finishRead(ticket: CourierPresenceSnapshot, profile: CourierProfileDto?): Boolean {
        val owner = ticket.owner ?: return false
        // Example: a ticket taken at version 5 fails here once changed() has published version 6.
        if (owner != mutable.value.owner || ticket.version != mutable.value.version) return false
        return publish(owner, profile)
    }

    @Synchronized
    fun changed(owner: CourierPresenceOwner, profile: CourierProfileDto?): Boolean =
        publish(owner, profile)

    // Only the active owner may publish, and only a profile that belongs to that owner.
    private fun publish(owner: CourierPresenceOwner, profile: CourierProfileDto?): Boolean {
        if (mutable.value.owner != owner) return false
        // A null profile passes these checks and is published for the owner.
        if (profile != null && (profile.userId != owner.userId || profile.id <= 0)) return false
        mutable.value = CourierPresenceSnapshot(owner, mutable.value.version + 1, profile)
        return true
    }
}
