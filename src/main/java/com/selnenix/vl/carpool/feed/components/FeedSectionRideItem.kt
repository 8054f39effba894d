/*
 * Renders the list element at an index as a RideCard. The element is cast to a ride. Its departure
 * time, free seats, driver, car, rating and compensation are turned into labels by shared
 * formatting helpers, and a remembered click action forwards the ride to onOpenRide.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.carpool.CarpoolRideDto

class FeedSectionRideItem(
    private val items: List<Any>,
    private val onOpenRide: (CarpoolRideDto) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element at this index is not a CarpoolRideDto.
        val ride = items[index] as CarpoolRideDto
        val timeLabel = formatRideTime(ride.departAt)
        val seatsLabel = formatSeats(ride.seatsFree)
        val driverLabel = buildDriverLabel(ride.driverName, ride.driverVerified)
        val carLabel = buildCarLabel(ride.carBrand, ride.carModel, ride.carPlate)
        val ratingLabel = formatDriverRating(ride.driverRatingAvg, ride.driverRatingCount)
        val compensationLabel = buildCompensationLabel(ride.compensationType, ride.compensationAmount)
        val avatarUrl = ride.driverAvatarUrl
        // Remembering on onOpenRide and ride keeps one onClick instance per pair across
        // recompositions, replacing it only when either changes.
        RideCard(
            ride = ride,
            timeLabel = timeLabel,
            seatsLabel = seatsLabel,
            driverLabel = driverLabel,
            carLabel = carLabel,
            ratingLabel = ratingLabel,
            compensationLabel = compensationLabel,
            avatarUrl = avatarUrl,
            onClick = remember(onOpenRide, ride) { FeedSectionRideOpenAction(onOpenRide, ride) }
        )
    }
}
