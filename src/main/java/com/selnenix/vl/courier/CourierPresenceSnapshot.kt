/*
 * Presence state whose defaults mean no owner, version zero and no profile.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierProfileDto

data class CourierPresenceSnapshot(
    val owner: CourierPresenceOwner? = null,
    val version: Long = 0L,
    val profile: CourierProfileDto? = null
)
