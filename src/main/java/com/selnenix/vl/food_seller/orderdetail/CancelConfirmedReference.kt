/*
 * Wraps one FoodSellerOrderDetailViewModel as a (String) -> Unit value, so a screen can hand the
 * cancel reason straight to onCancelConfirmed.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelConfirmedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onCancelConfirmed",
    "onCancelConfirmed(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    /**
     * The cast always holds because the constructor accepts only a FoodSellerOrderDetailViewModel
     * as the receiver.
     */
    override fun invoke(reason: String) {
        (receiver as FoodSellerOrderDetailViewModel).onCancelConfirmed(reason)
    }
}
