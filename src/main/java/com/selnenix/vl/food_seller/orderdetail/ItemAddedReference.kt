/*
 * Adapts onItemAdded on one view model to a two-argument callback that takes a product and a
 * quantity.
 */
package com.selnenix.vl.food_seller.orderdetail

import com.selnenix.vl.FoodSellerProductDto
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ItemAddedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    2,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onItemAdded",
    "onItemAdded(Lcom/selnenix/vl/FoodSellerProductDto;I)V",
    0,
),
    (FoodSellerProductDto, Int) -> Unit {
    /**
     * Both arguments pass through unchanged and in order, and the arity of 2 given to the base
     * class matches this parameter count.
     */
    override fun invoke(
        product: FoodSellerProductDto,
        qty: Int,
    ) {
        (receiver as FoodSellerOrderDetailViewModel).onItemAdded(product, qty)
    }
}
