/*
 * Carries one update news entry, with version fields, summary, body text and a list of item
 * strings.
 */
package com.selnenix.vl

/**
 * Timestamps are kept as nullable strings, so no date parsing happens here.
 */
data class PartnerUpdateNewsDto(
    val id: Int,
    val title: String,
    val androidVersion: String?,
    val minAndroidVersion: String?,
    val summary: String?,
    val body: String,
    val items: List<String>,
    val kind: String,
    val status: String,
    val isPinned: Boolean,
    val publishedAt: String?,
    val createdAt: String?,
    val updatedAt: String?
)
