/*
 * Wraps one page of chats; total is kept separately from the item list's size.
 */
package com.selnenix.vl.support

data class SupportChatsPageDto(
    val total: Int,
    val items: List<SupportChatDto>
)
