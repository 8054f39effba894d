/*
 * Wraps load on a given view model as a () -> Unit, so a caller can trigger loading without
 * knowing the view model type.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(0, viewModel, FoodSellerOrderDetailViewModel::class.java, "load", "load()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).load()
    }
}
