package com.selnenix.vl.community.moderation

import com.selnenix.vl.CommunityModerationPostDto

data class CommunityModerationUiState(
    val loading: Boolean = false,
    val error: Boolean = false,
    val accessChecked: Boolean = false,
    val canApprove: Boolean = false,
    val sendCityPush: Boolean = true,
    val items: List<CommunityModerationPostDto> = emptyList()
) {
    /**
     * Both stay false until accessChecked and while loading, so neither panel shows mid-load.
     */
    val showNoAccess: Boolean get() = accessChecked && !canApprove && !loading
    val showEmpty: Boolean get() = accessChecked && canApprove && items.isEmpty() && !loading
}
