package com.selnenix.vl.courier.verification.moderation

/** One-off events of the moderation detail: a message to show, or the decision is saved. */
sealed interface CourierModerationDetailEvent {
    data class ShowToast(val message: String) : CourierModerationDetailEvent
    data object Done : CourierModerationDetailEvent
}
