/*
 * Turns onReadyAtCleared of a given view model into a plain () -> Unit callback for clearing the
 * chosen ready time.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReadyAtClearedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onReadyAtCleared",
    "onReadyAtCleared()V",
    0,
),
    () -> Unit {
    /**
     * Each call goes to the same bound instance.
     */
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).onReadyAtCleared()
    }
}
