/*
 * Immutable data record for one chat message; sender id, sender name, attachment and timestamp may
 * be null.
 */
package com.selnenix.vl.support

data class SupportMessageDto(
    val id: Int,
    val chatId: Int,
    val senderUserId: Int?,
    val senderRole: String,
    val senderName: String?,
    val text: String,
    val attachmentUrl: String?,
    val createdAt: String?,
    val isMine: Boolean,
    val readByRecipient: Boolean,
)
