package com.selnenix.vl

// ── Community Feed ────────────────────────────────────────────────────────────

data class CommunityFeedPostDto(
    val id: Int,
    val cityId: Int,
    val cityName: String,
    val isOfficial: Boolean,
    val officialTitle: String?,
    val officialCategory: String?,
    val commentsEnabled: Boolean,
    val isPinned: Boolean,
    val text: String,
    val imageUrl: String?,
    val imageUrls: List<String>,
    val displayMode: String,
    val isAnonymous: Boolean,
    val createdAt: String?,
    val author: CommunityAuthorDto,
    var likesCount: Int,
    val commentsCount: Int,
    val viewsCount: Int,
    var isLiked: Boolean,
    // ── Promotion / discovery fields ────────────────────────────────────────
    val actionType: String = "none",
    val actionTarget: String? = null,
    val isPromoted: Boolean = false,
    val isRecommended: Boolean = false,
    // ── Feed metrics ────────────────────────────────────────────────────────
    val viewsHidden: Boolean = true,
    val viewsFormatted: String? = null,
    val readersFormatted: String? = null,
    val showReaders: Boolean = false,
    val uniqueReaders: Int = 0,
    val popularityBadge: String? = null,
    val shareUrl: String? = null,
    val advertiserName: String? = null,
    val advertiserInfo: String? = null,
    val adErid: String? = null,
)
