/*
 * Holds the moderation queue screen's state: loading and error, the authRequired and noAccess
 * flags, approval permission and the listed requests.
 */
package com.selnenix.vl.courier.verification.moderation

import com.selnenix.vl.CourierVerificationModerationItemDto

data class CourierModerationQueueUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val authRequired: Boolean = false,
    val noAccess: Boolean = false,
    val canApprove: Boolean = false,
    val items: List<CourierVerificationModerationItemDto> = emptyList(),
)
