/*
 * Holds one order's chat: its messages, read and last message ids, and flags telling whether
 * sending is allowed.
 */
package com.selnenix.vl

data class FoodSellerOrderChatDto(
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
