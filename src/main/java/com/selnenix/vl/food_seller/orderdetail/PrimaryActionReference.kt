/*
 * Presents onPrimaryAction of one view model as a no-argument callback that a button or other UI
 * element can call directly.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PrimaryActionReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onPrimaryAction",
    "onPrimaryAction()V",
    0,
),
    () -> Unit {
    /**
     * The call takes no arguments and returns nothing.
     */
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).onPrimaryAction()
    }
}
