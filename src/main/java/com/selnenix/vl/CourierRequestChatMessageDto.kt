/*
 * Holds one chat message with its sender, type, text and optional timestamp.
 */
package com.selnenix.vl

data class CourierRequestChatMessageDto(
    val id: Int,
    val senderUserId: Int,
    val senderRole: String,
    val messageType: String,
    val text: String,
    val isMine: Boolean,
    val createdAt: String?
)
