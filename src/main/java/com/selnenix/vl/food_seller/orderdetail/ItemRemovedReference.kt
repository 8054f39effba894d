/*
 * Exposes onItemRemoved of one view model as an (Int) -> Unit callback that takes the item id to
 * drop.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ItemRemovedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onItemRemoved",
    "onItemRemoved(I)V",
    0,
),
    (Int) -> Unit {
    /**
     * The id is forwarded unchanged, and the view model decides what to do with it.
     */
    override fun invoke(itemId: Int) {
        (receiver as FoodSellerOrderDetailViewModel).onItemRemoved(itemId)
    }
}
