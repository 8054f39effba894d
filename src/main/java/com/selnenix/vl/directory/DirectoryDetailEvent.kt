/*
 * Defines the closed set of actions a directory detail screen can request, each carrying the data
 * needed to act, such as a phone number, URL, address, text, tariff list, renewal preview or photo
 * list.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.DirectoryListingRenewPreviewDto
import com.selnenix.vl.DirectoryTariffDto

/**
 * Being sealed, a `when` over these events can be exhaustive with no else branch.
 */
sealed interface DirectoryDetailEvent {
    data class OpenDialer(val phone: String) : DirectoryDetailEvent
    data class OpenUrl(val url: String) : DirectoryDetailEvent
    data class OpenRoute(val address: String) : DirectoryDetailEvent
    data class ShareText(val text: String) : DirectoryDetailEvent
    data class ShowToast(val message: String) : DirectoryDetailEvent
    data class ShowTariffPicker(val tariffs: List<DirectoryTariffDto>) : DirectoryDetailEvent
    data class ShowRenewDialog(val preview: DirectoryListingRenewPreviewDto) : DirectoryDetailEvent
    /**
     * Carries no data, so all instances compare equal.
     */
    data object DraftDeleted : DirectoryDetailEvent
    data class OpenPhotoViewer(val photos: List<String>, val initialIndex: Int) : DirectoryDetailEvent
}
