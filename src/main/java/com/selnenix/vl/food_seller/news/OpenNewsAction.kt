/*
 * Click action that passes the bound item's id to onOpenNews when invoked.
 */
package com.selnenix.vl.food_seller.news

import com.selnenix.vl.FoodSellerNewsItemDto

internal class OpenNewsAction(
    private val onOpenNews: (Int) -> Unit,
    private val item: FoodSellerNewsItemDto,
) : () -> Unit {
    override fun invoke() {
        onOpenNews(item.id)
    }
}
