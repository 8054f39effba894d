/*
 * Describes one verification file: its type and URL, optional view URLs, MIME type and upload
 * time, and its size in bytes.
 */
package com.selnenix.vl

data class CourierVerificationFileDto(
    val id: Int,
    val fileType: String,
    val fileUrl: String,
    val viewUrl: String?,
    val moderationViewUrl: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val uploadedAt: String?
)
