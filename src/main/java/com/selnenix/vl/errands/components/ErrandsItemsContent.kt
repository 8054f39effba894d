/*
 * Renders the errand at a lazy-list index as a card in the current courier mode, and clicking it
 * asks the view model to open that errand by id.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnenix.vl.errands.ErrandDto
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

internal class ErrandsItemsContent(
    private val items: List<Any>,
    private val state: ErrandsUiState,
    private val vm: ErrandsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be an ErrandDto, or this cast throws.
        val e = items[index] as ErrandDto
        ErrandCard(e, state.courierMode, { vm.open(e.id) })
    }
}
