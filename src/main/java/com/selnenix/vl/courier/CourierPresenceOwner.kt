/*
 * Pairs a user id with a session revision; data class equality compares both.
 */
package com.selnenix.vl.courier

data class CourierPresenceOwner(
    val userId: Int,
    val sessionRevision: Long
)
