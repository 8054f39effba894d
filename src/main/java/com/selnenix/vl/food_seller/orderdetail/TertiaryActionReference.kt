/*
 * Presents onTertiaryAction of one view model as a no-argument callback that a UI element can call
 * directly.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TertiaryActionReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onTertiaryAction",
    "onTertiaryAction()V",
    0,
),
    () -> Unit {
    /**
     * The call takes no arguments and returns nothing.
     */
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).onTertiaryAction()
    }
}
