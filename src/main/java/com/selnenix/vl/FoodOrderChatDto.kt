/*
 * Snapshot of one order chat for the current actor: the order, read state, send permissions and
 * its messages.
 */
package com.selnenix.vl

data class FoodOrderChatDto(
    val chatId: Int,
    val orderId: Int,
    val publicCode: String,
    val orderStatus: String,
    val actorRole: String,
    val counterpartName: String?,
    val isReadOnly: Boolean,
    val canSend: Boolean,
    val lastReadMessageId: Int?,
    val unreadCount: Int,
    val lastMessageId: Int?,
    val messages: List<CourierRequestChatMessageDto>,
)
