package com.selnenix.vl

/**
 * An organization of the user; canPublishDirectoryListing tells whether it may place listings.
 */
data class DirectoryUserOrganizationDto(
    val id: Int,
    val name: String,
    val canPublishDirectoryListing: Boolean,
)
