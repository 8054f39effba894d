/*
 * Groups a chat with its messages, read position, unread count and optional courier request.
 */
package com.selnenix.vl.support

data class SupportChatDetailDto(
  val chat: SupportChatDto,
  val messages: List<SupportMessageDto>,
  val lastReadMessageId: Int?,
  val unreadCount: Int,
  val courierRequest: SupportLinkedRequestDto? = null,
)
