/*
 * Renders one row of a lazy list of bikes: it shows the bike at the given index in
 * AvailableBikeCard, with a start handler bound to that bike's id.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selnenix.vl.BikeRentalBikeDto
import com.selnenix.vl.BikeRentalRentalDto

class AvailableBikeItemContent(
    private val items: List<BikeRentalBikeDto>,
    private val active: List<BikeRentalRentalDto>,
    private val onOpenStart: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val bike = items[index]
        // Taking is allowed only while the active list is empty, so a single active rental
        // disables the take action on every bike row.
        val canTake = active.isEmpty()
        // Keyed on the callback and the bike, so the same handler instance survives recompositions
        // of this row.
        val onTakeClick = remember(onOpenStart, bike) { OpenStartAction(onOpenStart, bike) }
        AvailableBikeCard(bike = bike, canTake = canTake, onTakeClick = onTakeClick)
    }
}
