/*
 * Zero-argument click handler that passes the held bike's id to onOpenStart each time it is
 * invoked.
 */
package com.selnenix.vl.courier.rental.components

import com.selnenix.vl.BikeRentalBikeDto

internal class OpenStartAction(
    private val onOpenStart: (Int) -> Unit,
    private val bike: BikeRentalBikeDto,
) : () -> Unit {
    override fun invoke() = onOpenStart(bike.id)
}
