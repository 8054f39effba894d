/*
 * Immutable state: volunteer active flag plus an update-in-progress flag, defaulting false.
 */
package com.selnenix.vl.courier.request_detail

data class VolunteerUi(
    val isActive: Boolean,
    val isUpdating: Boolean = false,
)
