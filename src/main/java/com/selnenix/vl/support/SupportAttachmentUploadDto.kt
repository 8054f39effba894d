/*
 * Carries an uploaded attachment's URL, with an optional MIME type and size in bytes.
 */
package com.selnenix.vl.support

data class SupportAttachmentUploadDto(
    val attachmentUrl: String,
    val attachmentMime: String?,
    val attachmentSizeBytes: Int?
)
