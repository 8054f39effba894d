package com.selnenix.vl.directory.moderation

/**
 * One-off events of DirectoryModerationDetailViewModel: a message to show, or the decision is done.
 */
sealed interface DirectoryModerationDetailEvent {
    data class ShowToast(val message: String) : DirectoryModerationDetailEvent
    data object Done : DirectoryModerationDetailEvent
}
