/*
 * Holds one user's moderator and admin status plus separate flags for approving and for
 * publishing, pinning and pushing official content.
 */
package com.selnenix.vl

data class CommunityModeratorAccessDto(
    val userId: Int,
    val isModerator: Boolean,
    val canApprove: Boolean,
    val canPublishOfficial: Boolean,
    val canPinOfficial: Boolean,
    val canSendOfficialPush: Boolean,
    val isAdmin: Boolean
)
