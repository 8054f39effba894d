/*
 * Calls SellerNewsCard for the item at a given index of a lazy list, wiring its click to pass that
 * item's id to onOpenNews.
 */
package com.selnenix.vl.food_seller.news

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selnenix.vl.FoodSellerNewsItemDto

class SellerNewsItemContent(
    private val items: List<FoodSellerNewsItemDto>,
    private val onOpenNews: (Int) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        SellerNewsCard(
            item = item,
            onClick = remember(onOpenNews, item) { OpenNewsAction(onOpenNews, item) },
            modifier = with(lazyItemScope) { Modifier.fillMaxWidth().animateItemPlacement() },
        )
    }
}
