/*
 * Plain data for one directory category, with its display and permission flags.
 */
package com.selnenix.vl

data class DirectoryCategoryDto(
    val id: Int,
    val name: String,
    val slug: String,
    val iconUrl: String?,
    val sortOrder: Int,
    val isOfficial: Boolean = false,
    val canEdit: Boolean = false
)
