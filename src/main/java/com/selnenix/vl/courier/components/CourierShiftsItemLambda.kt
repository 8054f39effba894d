/*
 * Draws one row of a lazy list per shift. The list calls invoke with an item scope, an index, a
 * composer and change flags, and invoke passes them on unchanged to content. Content then takes
 * the shift at that index from items and draws it as a ShiftCard.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierShiftDto
import kotlin.jvm.internal.Lambda

// Item content for the shifts list: one animated ShiftCard per shift
class CourierShiftsItemLambda(
    private val items: List<CourierShiftDto>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index must lie within items, since items[index] throws otherwise, so the list's item
     * count must match items.size. animateItemPlacement animates the card to its new slot when
     * rows move.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val dto = items[index]
        ShiftCard(
            dto = dto,
            modifier = Modifier.animateItemPlacement()
        )
    }

    // The composable lambda is compiled to a Function4 taking the composer and change flags
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
    }
}
