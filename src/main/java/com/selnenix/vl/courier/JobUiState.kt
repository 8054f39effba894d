/*
 * Models job UI state as exactly one of four cases: loading, content, error carrying a message, or
 * empty.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierRequestDetailDto

internal sealed class JobUiState {

    object Loading : JobUiState()

    /**
     * Wraps the job detail DTO; every flag defaults to false and the notice to null, so a caller
     * sets only what applies.
     */
    data class Content(
        val job: CourierRequestDetailDto,
        val isStatusUpdating: Boolean = false,
        val noticeMessage: String? = null,
        val forceArrivalConfirmationRequired: Boolean = false,
        val recipientAgeCheckRequired: Boolean = false,
        val fromCache: Boolean = false,
        val requiresReconciliation: Boolean = false,
    ) : JobUiState()

    data class Error(val message: String) : JobUiState()

    object Empty : JobUiState()
}
