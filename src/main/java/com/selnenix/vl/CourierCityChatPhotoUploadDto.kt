/*
 * Holds a photo URL with its optional MIME type and byte size, matching the photo fields of a chat
 * message.
 */
package com.selnenix.vl

data class CourierCityChatPhotoUploadDto(
    val photoUrl: String,
    val photoMime: String?,
    val photoSizeBytes: Int?
)
