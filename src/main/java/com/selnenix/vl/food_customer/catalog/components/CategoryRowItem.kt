/*
 * Renders one category id/name pair of a lazy row as a choice chip, selected when its id equals
 * selectedCategoryId.
 */
package com.selnenix.vl.food_customer.catalog.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.food_customer.shared.FoodChoiceChip

class CategoryRowItem(
    private val items: List<Pair<Int, String>>,
    private val selectedCategoryId: Int?,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, name) = items[index]
        FoodChoiceChip(
            label = name,
            selected = selectedCategoryId == id,
            onClick = { onSelect(id) },
        )
    }
}
