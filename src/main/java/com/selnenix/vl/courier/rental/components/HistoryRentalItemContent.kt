/*
 * Renders one row of a lazy list of past rentals as a HistoryRentalCard with no click handler; the
 * scope argument is ignored.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnenix.vl.BikeRentalRentalDto

class HistoryRentalItemContent(private val items: List<BikeRentalRentalDto>) :
    @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the list's item count must equal items.size.
        HistoryRentalCard(rental = items[index])
    }
}
