/*
 * Carries one legal document's listing data from the list screen to the detail screen.
 */
package com.selnenix.vl

data class LegalDocumentDto(
    val type: String,
    val title: String,
    val hasPublishedVersion: Boolean,
    val versionNumber: Int,
    val publishedAt: String?,
    val publicUrl: String,
)
