/*
 * A sealed set of one-off events: show a toast, open a request by id, open a partner URL, or open
 * the profile.
 */
package com.selnenix.vl.courier.create

internal sealed interface CourierCreateEvent {
    data class ShowToast(val message: String) : CourierCreateEvent

    data class NavigateToRequest(val requestId: Int) : CourierCreateEvent

    data class OpenPartner(val url: String) : CourierCreateEvent

    data object OpenProfile : CourierCreateEvent
}
