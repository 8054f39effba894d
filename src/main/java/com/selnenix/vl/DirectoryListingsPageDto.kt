/*
 * Holds one page of short directory listings plus total count, limit and offset.
 */
package com.selnenix.vl

data class DirectoryListingsPageDto(
    val items: List<DirectoryListingShortDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
