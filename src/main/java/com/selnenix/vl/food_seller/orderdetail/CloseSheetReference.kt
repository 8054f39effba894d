/*
 * Binds a view model to a no-argument callback, where each invoke calls closeSheet on the instance
 * given to the constructor.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseSheetReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(0, viewModel, FoodSellerOrderDetailViewModel::class.java, "closeSheet", "closeSheet()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).closeSheet()
    }
}
