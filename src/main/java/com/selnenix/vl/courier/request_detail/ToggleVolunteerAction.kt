/*
 * Wraps toggleVolunteer as a no-argument function value bound to one view model.
 */
package com.selnenix.vl.courier.request_detail

private class ToggleVolunteerAction(private val receiver: CourierRequestDetailViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleVolunteer()
    }
}
