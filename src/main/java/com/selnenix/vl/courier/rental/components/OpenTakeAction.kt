/*
 * Zero-argument click handler that passes the held rental's id to onOpenTake each time it is
 * invoked.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

internal class OpenTakeAction(
    private val onOpenTake: (Int) -> Unit,
    private val rental: BikeRentalRentalDto,
) : () -> Unit {
    override fun invoke() = onOpenTake(rental.id)
}
