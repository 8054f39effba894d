/*
 * Holds one shared CourierPresenceTracker, created on first access to the object.
 */
package com.selnenix.vl.courier

object CourierPresence {
    val tracker = CourierPresenceTracker()
}
