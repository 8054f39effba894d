/*
 * Carries a user's moderator rights; canDispatch is false unless set.
 */
package com.selnenix.vl

data class CourierModeratorAccessDto(
    val userId: Int,
    val isModerator: Boolean,
    val canApprove: Boolean,
    val isAdmin: Boolean,
    val canDispatch: Boolean = false,
)
