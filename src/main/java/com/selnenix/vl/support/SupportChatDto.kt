/*
 * Holds one support chat with its status, latest message and unread count.
 */
package com.selnenix.vl.support

/**
 * The operator id and record are both nullable, so a chat may have no operator.
 */
data class SupportChatDto(
    val id: Int,
    val userId: Int,
    val user: SupportUserDto?,
    val assignedOperatorUserId: Int?,
    val assignedOperator: SupportUserDto?,
    val status: String,
    val serviceCityName: String?,
    val serviceCityTimezone: String?,
    val lastMessageAt: String?,
    val lastMessage: SupportMessageDto?,
    val unreadCount: Int
)
