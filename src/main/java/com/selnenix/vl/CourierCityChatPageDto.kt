package com.selnenix.vl

/** Постраничная история чата + сводка о состоянии. */
data class CourierCityChatPageDto(
    val serviceCityId: Int,
    val serviceCityName: String?,
    val participantCount: Int,
    val onlineCount: Int,
    val typingUserNames: List<String>,
    val unreadCount: Int,
    val lastMessageId: Int?,
    val lastReadMessageId: Int?,
    val pushEnabled: Boolean,
    val total: Int,
    val limit: Int,
    val beforeId: Int?,
    val messages: List<CourierCityChatMessageDto>
)
