/*
 * Renders one booked rental row of a lazy list: the index selects the item, which goes to
 * BookedRentalCard with take and cancel actions remembered per callback and item, so they are
 * rebuilt only when either changes.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selnenix.vl.BikeRentalRentalDto

internal class BookedRentalItemContent(
    private val items: List<BikeRentalRentalDto>,
    private val onOpenTake: (Int) -> Unit,
    private val onCancelBooking: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        BookedRentalCard(
            item,
            remember(onOpenTake, item) { OpenTakeAction(onOpenTake, item) },
            remember(onCancelBooking, item) { CancelBookingAction(onCancelBooking, item) }
        )
    }
}
