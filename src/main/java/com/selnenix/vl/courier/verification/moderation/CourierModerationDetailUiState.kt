/*
 * Holds the detail screen's state, which the view model replaces by copy rather than changing in
 * place.
 */
package com.selnenix.vl.courier.verification.moderation

import com.selnenix.vl.CourierVerificationModerationItemDto

data class CourierModerationDetailUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val authRequired: Boolean = false,
    val canApprove: Boolean = false,
    val item: CourierVerificationModerationItemDto? = null,
    val comment: String = "",
) {
    /**
     * True only for status pending_review after trimming and lowercasing, so " Pending_Review "
     * qualifies; a null item or request gives false.
     */
    val actionable: Boolean
        get() = item?.request?.status?.trim()?.lowercase() == "pending_review"
}
