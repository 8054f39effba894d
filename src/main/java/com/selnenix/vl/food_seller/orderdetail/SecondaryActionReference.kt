package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Presents onSecondaryAction of one view model as a no-argument callback that a UI element can
 * call directly.
 */
internal class SecondaryActionReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onSecondaryAction",
    "onSecondaryAction()V",
    0,
),
    () -> Unit {
    /**
     * The call takes no arguments and returns nothing.
     */
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).onSecondaryAction()
    }
}
