/*
 * Models the three mutually exclusive states of a detail screen: loading, an error with a message
 * and a retry flag, or loaded content. Content defaults every flag to false and every optional
 * field to null, so a newly built instance starts with no action running.
 */
package com.selnenix.vl.directory

import com.selnenix.vl.DirectoryListingDetailDto
import com.selnenix.vl.DirectoryListingRenewPreviewDto
import com.selnenix.vl.DirectoryTariffDto

sealed interface DirectoryDetailUiState {
    data object Loading : DirectoryDetailUiState
    data class Error(
        val message: String,
        val isRetrying: Boolean = false,
    ) : DirectoryDetailUiState

    /**
     * Holds the loaded detail together with the viewer's user id, plus a separate busy flag for
     * each kind of action so that they can be tracked independently.
     */
    data class Content(
        val detail: DirectoryListingDetailDto,
        val resolvedPhotos: List<String>,
        val viewerUserId: Int,
        val ownerInfoExpanded: Boolean = false,
        val isDeleting: Boolean = false,
        val isSubmitting: Boolean = false,
        val isRenewing: Boolean = false,
        val isActionRunning: Boolean = false,
        val tariffPickerTariffs: List<DirectoryTariffDto>? = null,
        val renewDialogPreview: DirectoryListingRenewPreviewDto? = null,
        val isRenewPreviewLoading: Boolean = false,
        val topUpOffer: DirectoryTopUpOffer? = null,
        val reportDialogVisible: Boolean = false,
    ) : DirectoryDetailUiState
}
