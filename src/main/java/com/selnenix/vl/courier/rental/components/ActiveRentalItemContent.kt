/*
 * Renders one row of a lazy list of active rentals: it picks the rental at the given index and
 * shows it in ActiveRentalCard, with a return handler bound to that rental's id.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selnenix.vl.BikeRentalRentalDto

class ActiveRentalItemContent(
    private val items: List<BikeRentalRentalDto>,
    private val onOpenReturn: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val rental = items[index]
        // Keying remember on both the callback and the rental reuses one OpenReturnAction across
        // recompositions until either value changes.
        val onReturnClick = remember(onOpenReturn, rental) { OpenReturnAction(onOpenReturn, rental) }
        ActiveRentalCard(rental = rental, onReturnClick = onReturnClick)
    }
}
