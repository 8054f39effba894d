/*
 * Holds one request chat as the client receives it: its status and send permissions, the
 * counterpart's contact details, read and unread counters, and its messages.
 */
package com.selnenix.vl

data class CourierRequestChatDto(
    val chatId: Int,
    val requestId: Int,
    val requestStatus: String,
    val actorRole: String,
    val isReadOnly: Boolean,
    val canSend: Boolean,
    val recipientPhoneVisibleToCourier: Boolean,
    val counterpartName: String?,
    val counterpartPhone: String?,
    val lastReadMessageId: Int?,
    val unreadCount: Int,
    val lastMessageId: Int?,
    val messages: List<CourierRequestChatMessageDto>
)
