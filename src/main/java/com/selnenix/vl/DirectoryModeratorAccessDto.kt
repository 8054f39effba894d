/*
 * Describes a user's moderator access: approval rights and admin status.
 */
package com.selnenix.vl

data class DirectoryModeratorAccessDto(
    val userId: Int,
    val isModerator: Boolean,
    val canApprove: Boolean,
    val isAdmin: Boolean
)
