/*
 * Exposes onStatusSelected of one view model as a (String) -> Unit callback, so a picker can pass
 * the chosen status text straight to it.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StatusSelectedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onStatusSelected",
    "onStatusSelected(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(status: String) {
        (receiver as FoodSellerOrderDetailViewModel).onStatusSelected(status)
    }
}
