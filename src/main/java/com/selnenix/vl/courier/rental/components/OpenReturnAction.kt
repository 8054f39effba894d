/*
 * Zero-argument click handler that passes the held rental's id to onOpenReturn each time it is
 * invoked.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalRentalDto

internal class OpenReturnAction(
    private val onOpenReturn: (Int) -> Unit,
    private val rental: BikeRentalRentalDto,
) : () -> Unit {
    override fun invoke() = onOpenReturn(rental.id)
}
