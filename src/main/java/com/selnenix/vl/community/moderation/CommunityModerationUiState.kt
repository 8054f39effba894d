package com.selnenix.vl.community.moderation

import com.selnenix.vl.CommunityModerationPostDto

data class CommunityModerationUiState(
    val loading: Boolean = false,
    val error: Boolean = false,
    val loaded: Boolean = false,
    val canModerate: Boolean = false,
    val sendCityPush: Boolean = true,
    val items: List<CommunityModerationPostDto> = emptyList()
) {
    /**
     * Both stay false until loaded and while loading, so neither panel shows mid-load.
     */
    val showNoAccess: Boolean get() = loaded && !canModerate && !loading
    val showEmpty: Boolean get() = loaded && canModerate && items.isEmpty() && !loading
}
