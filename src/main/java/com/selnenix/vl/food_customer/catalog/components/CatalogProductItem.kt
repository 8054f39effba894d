/*
 * Renders the product at a grid index as a ProductCard, wiring its click, quantity and quantity
 * edits to callbacks and the Content state.
 */
package com.selnenix.vl.food_customer.catalog.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogUiState

class CatalogProductItem(
    private val items: List<FoodPublicProductDto>,
    private val onProductClick: (FoodPublicProductDto, Boolean) -> Unit,
    private val state: FoodCustomerCatalogUiState.Content,
    private val onQuantityChange: (Int, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val p = items[index]
        ProductCard(
            product = p,
            onClick = { onProductClick(p, state.canOrderNow) },
            quantity = state.quantities[p.id] ?: 0,
            onQuantityChange = { onQuantityChange(p.id, it) },
            modifier = with(scope) { Modifier.fillMaxWidth().animateItem() },
        )
    }
}
