/*
 * Holds one news entry; content, cover, publish date and source may be null.
 */
package com.selnenix.vl

data class NewsItemDto(
    val id: Int,
    val title: String,
    val previewText: String,
    val content: String?,
    val coverImageUrl: String?,
    val gallery: List<String>,
    val publishedAt: String?,
    val priority: Int,
    val sourceName: String? = null,
    val sourceUrl: String? = null
)
