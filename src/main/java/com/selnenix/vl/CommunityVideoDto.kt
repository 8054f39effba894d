/*
 * Carries a community video's metadata, including duration in milliseconds and requested cache
 * size in megabytes.
 */
package com.selnenix.vl

data class CommunityVideoDto(
    val id: String,
    val url: String,
    val coverUrl: String?,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val hasAudio: Boolean,
    val analytics: Boolean,
    val cacheMb: Int,
)
