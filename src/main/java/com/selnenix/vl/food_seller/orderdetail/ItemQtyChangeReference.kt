/*
 * Turns onItemQtyChange of a given view model into an (Int, Int) -> Unit callback.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ItemQtyChangeReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onItemQtyChange",
    "onItemQtyChange(II)V",
    0,
),
    (Int, Int) -> Unit {
    /**
     * The item id comes first and the quantity second, in the order the signature string II lists
     * them.
     */
    override fun invoke(
        itemId: Int,
        qty: Int,
    ) {
        (receiver as FoodSellerOrderDetailViewModel).onItemQtyChange(itemId, qty)
    }
}
