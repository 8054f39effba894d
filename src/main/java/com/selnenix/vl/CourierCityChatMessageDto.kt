package com.selnenix.vl

/** Сообщение чата города. */
data class CourierCityChatMessageDto(
    val id: Int,
    val serviceCityId: Int,
    val senderUserId: Int,
    val senderName: String?,
    val senderAvatarUrl: String?,
    val text: String,
    val photoUrl: String?,
    val photoMime: String?,
    val photoSizeBytes: Int?,
    val isMine: Boolean,
    val readByCount: Int,
    val readByAll: Boolean,
    val createdAt: String?
)
