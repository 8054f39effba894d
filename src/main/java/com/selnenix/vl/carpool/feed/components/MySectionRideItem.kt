/*
 * Renders the ride at an index as a MyRideCard with a route title, a date-and-seats subtitle, the
 * ride status and an optional comment.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.carpool.CarpoolRideDto

class MySectionRideItem(
    private val items: List<Any>,
    private val onOpenRide: (CarpoolRideDto) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ride = items[index] as CarpoolRideDto
        val title = "${ride.fromCity} → ${ride.toCity}"
        // For example, seatsFree 2 yields the formatted departure date, a bullet, then "2 мест".
        val subtitle = "${formatDateTime(ride.departAt)} • ${ride.seatsFree} мест"
        val status = ride.status
        // A null or blank comment becomes null, so whitespace-only text is passed on as no
        // comment.
        val comment = ride.comment?.takeIf { it.isNotBlank() }
        MyRideCard(
            title = title,
            subtitle = subtitle,
            status = status,
            comment = comment,
            onClick = remember(onOpenRide, ride) { MySectionRideOpenAction(onOpenRide, ride) }
        )
    }
}
