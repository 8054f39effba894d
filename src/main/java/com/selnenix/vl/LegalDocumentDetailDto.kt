/*
 * Data holder for a fetched legal document's version, rendered text, and publication details, with
 * defaults for optional fields.
 */
package com.selnenix.vl

data class LegalDocumentDetailDto(
    val type: String,
    val title: String,
    val versionNumber: Int,
    val publishedAt: String?,
    val renderedText: String,
    val versionId: Int = 0,
    val serviceCityName: String = "",
    val hasPublishedVersion: Boolean = true
)
