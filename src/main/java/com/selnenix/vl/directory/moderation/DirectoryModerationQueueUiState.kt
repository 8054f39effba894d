/*
 * Holds the moderation queue screen state: loading, error and access flags, plus the listings of
 * the selected queue, which defaults to on_moderation.
 */
package com.selnenix.vl.directory.moderation

import com.selnenix.vl.DirectoryModerationListingDto

data class DirectoryModerationQueueUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val authRequired: Boolean = false,
    val noAccess: Boolean = false,
    val items: List<DirectoryModerationListingDto> = emptyList(),
    val queue: String = "on_moderation",
)
