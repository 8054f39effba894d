/*
 * Holds a compact view of one directory listing: contact channels, media links, promotion flag,
 * status and ownership.
 */
package com.selnenix.vl

/**
 * Only workingHours and website default to null; other nullable fields must be passed explicitly.
 */
data class DirectoryListingShortDto(
    val id: Int,
    val categoryId: Int,
    val subcategoryId: Int?,
    val title: String,
    val logoUrl: String?,
    val photoUrl: String?,
    val description: String?,
    val phone: String?,
    val whatsapp: String?,
    val telegram: String?,
    val address: String?,
    val isPromoted: Boolean,
    val status: String,
    val isOwned: Boolean,
    val workingHours: String? = null,
    val website: String? = null,
)
