/*
 * Zero-argument click handler that passes the held rental's id to onCancelBooking each time it is
 * invoked.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

internal class CancelBookingAction(
    private val onCancelBooking: (Int) -> Unit,
    private val rental: BikeRentalRentalDto,
) : () -> Unit {
    override fun invoke() = onCancelBooking(rental.id)
}
