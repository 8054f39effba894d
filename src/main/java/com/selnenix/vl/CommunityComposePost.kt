/*
 * Holds one community post's text, media, author, counters, action and flags as an immutable
 * value.
 */
package com.selnenix.vl

/**
 * As a data class it gets value-based equals, hashCode and copy; only the three trailing
 * advertiser fields have defaults (null), so every other field must be passed, and nullable fields
 * such as video or avatarUrl still need an explicit null.
 */
data class CommunityComposePost(

    val id: Int,

    val cityName: String,

    val isOfficial: Boolean,

    val officialTitle: String?,

    val officialCategory: String?,

    val commentsEnabled: Boolean,

    val isPinned: Boolean,

    val text: String,

    val imageUrls: List<String>,

    val video: CommunityVideoDto?,

    val displayMode: String,

    val authorName: String,

    val avatarUrl: String?,

    val dateText: String,

    val likesCount: Int,

    val commentsCount: Int,

    val viewsCount: Int,

    val viewsText: String?,

    val readersText: String?,

    val popularityBadge: String?,

    val actionType: String,

    val actionTarget: String?,

    val shareUrl: String?,

    val isPromoted: Boolean,

    val isLiked: Boolean,

    val isAnonymous: Boolean,

    val advertiserName: String? = null,

    val advertiserInfo: String? = null,

    val adErid: String? = null

)
