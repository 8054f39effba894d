/*
 * Carries one directory listing's details for moderation, with optional names, dates, images,
 * tariff data and the list of fields still pending review.
 */
package com.selnenix.vl

data class DirectoryModerationListingDto(
    val id: Int,
    val title: String,
    val status: String,
    val categoryName: String?,
    val subcategoryName: String?,
    val ownerName: String?,
    val organizationName: String?,
    val createdAt: String?,
    val logoUrl: String?,
    val photoUrl: String?,
    val tariffName: String?,
    val tariffDurationDays: Int?,
    val periodEndsAt: String?,
    val pendingFields: List<String> = emptyList()
)
