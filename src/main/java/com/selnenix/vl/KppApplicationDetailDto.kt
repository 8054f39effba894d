/*
 * Holds one application's values as an immutable record, with equals, hashCode, toString and copy
 * generated from all fields.
 */
package com.selnenix.vl

/**
 * Only id and status are non-null; dates and times stay unparsed strings.
 */
data class KppApplicationDetailDto(
    val id: Int,
    val status: String,
    val description: String?,
    val organizationName: String?,
    val createdAt: String?,
    val visitFrom: String?,
    val visitTo: String?,
    val organizationId: Int?,
    val guestId: Int?,
    val guestId2: Int?,
    val orgAppNumber: Int?,
    val pdfUrl: String?,
    val tgPdfFileId: String?,
    val guestPrimary: String?,
    val guestSecondary: String?
)
