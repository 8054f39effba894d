/*
 * Wraps startOrderCall as a no-argument function value bound to one view model.
 */
package com.selnenix.vl.courier.request_detail

private class StartOrderCallAction(private val receiver: CourierRequestDetailViewModel) : () -> Unit {
    override fun invoke() {
        receiver.startOrderCall()
    }
}
