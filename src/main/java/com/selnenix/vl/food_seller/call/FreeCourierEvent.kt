/*
 * One-shot UI events from the free-courier flow: a toast, a share sheet for a request's delivery
 * link, or dismissal.
 */
package com.selnenix.vl.food_seller.call

import com.selnenix.vl.DeliveryShareLinkDto

sealed interface FreeCourierEvent {
    data class ShowToast(val message: String) : FreeCourierEvent
    data class ShowShareSheet(
        val requestId: Int,
        val link: DeliveryShareLinkDto,
        val recipientPhone: String,
        val publicCode: String,
    ) : FreeCourierEvent
    data object Dismissed : FreeCourierEvent
}
