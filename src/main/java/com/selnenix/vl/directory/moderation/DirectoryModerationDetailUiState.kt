/*
 * Holds the moderation detail screen state: load and error flags, access checks, the fetched
 * listing and the draft rejection comment.
 */
package com.selnenix.vl.directory.moderation

import com.selnenix.vl.DirectoryListingDetailDto

data class DirectoryModerationDetailUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val invalidId: Boolean = false,
    val authRequired: Boolean = false,
    val canApprove: Boolean = false,
    val detail: DirectoryListingDetailDto? = null,
    val rejectComment: String = "",
)
