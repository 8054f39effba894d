/*
 * Binds one ride to the open callback, giving the card a no-argument click handler.
 */
package com.selnenix.vl.carpool.feed.components

import com.selnenix.vl.carpool.CarpoolRideDto

internal class FeedSectionRideOpenAction(
    private val onOpenRide: (CarpoolRideDto) -> Unit,
    private val ride: CarpoolRideDto
) : () -> Unit {
    override fun invoke() = onOpenRide(ride)
}
