/*
 * Renders one offer row of a lazy list. It looks up the item by the list index, resolves its
 * reward through the injected function, and passes both to OfferCard along with a remembered open
 * callback.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierRequestSummaryDto

class OffersItemContent(
        private val items: List<CourierRequestSummaryDto>,
        private val resolveReward: (item: CourierRequestSummaryDto) -> Int,
        private val onOpenOffer: (id: Int) -> Unit,) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val item = items[index]
        val reward = resolveReward(item)
        // Keyed on the callback and the item, so the same lambda is reused across recompositions
        // until either of them changes.
        val onOpen = remember(onOpenOffer, item) {
            { onOpenOffer(item.id) }
        }
        OfferCard(
            item,
            reward,
            onOpen,
            with(scope) { Modifier.animateItemPlacement() },
        )
    }
}
