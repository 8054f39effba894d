/*
 * Draws one entry of a lazy list of popular additions: the list supplies an index, the product at
 * that index is looked up, and two click callbacks bound to it are passed, together with the
 * storefront-open flag, to AdditionCard.
 */
package com.selnenix.vl.food_customer.product_detail.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selnenix.vl.FoodPublicProductDto

class PopularAdditionCardItem(
    private val items: List<FoodPublicProductDto>,
    private val isStorefrontOpen: Boolean,
    private val onAddToCart: (Int) -> Unit,
    private val onCardClick: (FoodPublicProductDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val product = items[index]
        // remember keeps the same handler objects across recompositions until the callback or the
        // product changes.
        val addClick: () -> Unit = remember(onAddToCart, product) {
            AddToCartClickHandler(onAddToCart, product)
        }
        val cardClick: () -> Unit = remember(onCardClick, product) {
            CardClickHandler(onCardClick, product)
        }
        AdditionCard(
            product,
            isStorefrontOpen,
            addClick,
            cardClick,
        )
    }
}
