/*
 * Describes one file; only viewUrl, moderationViewUrl and mimeType may be null.
 */
package com.selnenix.vl.carpool

data class CarpoolVerificationFileDto(
    val id: Long,
    val fileType: String,
    val fileUrl: String,
    val viewUrl: String?,
    val moderationViewUrl: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val uploadedAt: String,
)
