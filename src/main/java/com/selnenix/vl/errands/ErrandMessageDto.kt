package com.selnenix.vl.errands

/**
 * One chat message of an errand; a photo message has photoUrl and may have no text.
 */
data class ErrandMessageDto(
    val id: Int,
    val senderRole: String,
    val senderName: String?,
    val isMine: Boolean,
    val text: String?,
    val photoUrl: String?,
    val createdAt: String?,
)
